/*
 * Set action of the sleep timer dialog. It turns the seek bar's minutes into an absolute time,
 * stores it as the application's sleep alarm, toasts the minutes, closes the dialog, and reports
 * true to the optional callback.
 */
package com.sothree.umano.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.util.MixpanelTracker;

class SleepTimerSetClickListener implements View.OnClickListener {

    final SleepTimerDialog dialog;
    final Activity activity;
    final UmanoApplication application;
    final SleepTimerCallback callback;

    SleepTimerSetClickListener(SleepTimerDialog dialog, Activity activity, UmanoApplication application, SleepTimerCallback callback) {
        this.dialog = dialog;
        this.activity = activity;
        this.application = application;
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        MixpanelTracker.getInstance(activity).track("clip.sleeptimer.set");
        int time = dialog.seekBar.getProgress();
        // A zero reading is treated as one minute.
        if (time == 0) {
            time = 1;
        }
        // With the bar's maximum of 60, the int product peaks at 3,600,000 ms; 45 minutes, for
        // example, gives now plus 2,700,000 ms.
        long sleepAlarm = System.currentTimeMillis() + (time * 60000);
        application.setSleepAlarm(sleepAlarm);
        Toast.makeText(activity, activity.getResources().getQuantityString(R.plurals.lbl_premium_sleep_timer_set, time, time), Toast.LENGTH_SHORT).show();
        dialog.dismiss();
        if (callback != null) {
            callback.onSleepTimerChanged(true);
        }
    }
}
