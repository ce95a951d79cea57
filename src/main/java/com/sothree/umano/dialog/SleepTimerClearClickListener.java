/*
 * Clear action of the sleep timer dialog, whose button is shown only while a timer is active. It
 * logs the event, cancels the application's sleep alarm, closes the dialog, and reports false to
 * the optional callback.
 */
package com.sothree.umano.dialog;

import android.app.Activity;
import android.view.View;

import com.sothree.umano.UmanoApplication;
import com.sothree.umano.util.MixpanelTracker;

class SleepTimerClearClickListener implements View.OnClickListener {

    final SleepTimerDialog dialog;
    final Activity activity;
    final UmanoApplication application;
    final SleepTimerCallback callback;

    SleepTimerClearClickListener(SleepTimerDialog dialog, Activity activity, UmanoApplication application, SleepTimerCallback callback) {
        this.dialog = dialog;
        this.activity = activity;
        this.application = application;
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        MixpanelTracker.getInstance(activity).track("clip.sleeptimer.clear");
        application.cancelSleepAlarm();
        dialog.dismiss();
        // A null callback is allowed and is simply skipped.
        if (callback != null) {
            callback.onSleepTimerChanged(false);
        }
    }
}
