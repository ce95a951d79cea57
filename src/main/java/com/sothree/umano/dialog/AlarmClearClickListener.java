/*
 * Clear action of the alarm dialog: cancels the application's alarm, closes the dialog, then
 * reports started=false with the stored anchor view.
 */
package com.sothree.umano.dialog;

import android.view.View;

import com.sothree.umano.UmanoApplication;

class AlarmClearClickListener implements View.OnClickListener {

    final AlarmDialog dialog;
    final UmanoApplication application;
    final AlarmCallback callback;
    final View anchorView;

    AlarmClearClickListener(AlarmDialog dialog, UmanoApplication application, AlarmCallback callback, View anchorView) {
        this.dialog = dialog;
        this.application = application;
        this.callback = callback;
        this.anchorView = anchorView;
    }

    @Override
    public void onClick(View v) {
        application.cancelAlarm();
        dialog.dismiss();
        // The callback is optional; a null one only skips the notification and the alarm is still
        // cancelled.
        if (callback != null) {
            callback.onAlarmChanged(anchorView, false);
        }
    }
}
