/*
 * Commits the dialog's alarmTime as the application's alarm, after pushing it to at least one
 * minute ahead. It toasts the whole hours and minutes left, hands the time to the application,
 * closes the dialog, and reports started=true to the optional callback.
 */
package com.sothree.umano.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.widgets.Toaster;

class AlarmSetClickListener implements View.OnClickListener {

    final AlarmDialog dialog;
    final Activity activity;
    final UmanoApplication application;
    final AlarmCallback callback;
    final View anchorView;

    AlarmSetClickListener(AlarmDialog dialog, Activity activity, UmanoApplication application, AlarmCallback callback, View anchorView) {
        this.dialog = dialog;
        this.activity = activity;
        this.application = application;
        this.callback = callback;
        this.anchorView = anchorView;
    }

    @Override
    public void onClick(View v) {
        // the alarm goes off at least one minute from now
        if (dialog.alarmTime - System.currentTimeMillis() < 60000L) {
            dialog.alarmTime = System.currentTimeMillis() + 60000;
        }
        // Integer division of the remaining milliseconds gives whole hours, and the remainder
        // gives whole minutes: 9,020,000 ms left is 2 hours plus 1,820,000 ms, which is 30
        // minutes, with the seconds dropped.
        int hours = (int) Math.floor((dialog.alarmTime - System.currentTimeMillis()) / 3600000);
        int minutes = (int) Math.floor(((dialog.alarmTime - System.currentTimeMillis()) % 3600000) / 60000);
        String hrs = activity.getResources().getQuantityString(R.plurals.lbl_alarm_hours, hours, hours);
        String minutesText = activity.getResources().getQuantityString(R.plurals.lbl_alarm_minutes, minutes, minutes);
        Toaster.makeText(activity, activity.getResources().getString(R.string.lbl_alarm_set, hrs, minutesText), Toast.LENGTH_SHORT).show();
        application.setAlarm(dialog.alarmTime);
        dialog.dismiss();
        if (callback != null) {
            callback.onAlarmChanged(anchorView, true);
        }
    }
}
