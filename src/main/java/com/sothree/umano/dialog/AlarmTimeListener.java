/*
 * Turns each time-picker change into an absolute alarm time on the dialog's alarmTime, using
 * today's date with seconds and milliseconds zeroed.
 */
package com.sothree.umano.dialog;

import android.app.AlarmManager;
import android.widget.TimePicker;

import java.util.Calendar;

class AlarmTimeListener implements TimePicker.OnTimeChangedListener {

    final AlarmDialog dialog;

    AlarmTimeListener(AlarmDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        Calendar c = Calendar.getInstance();
        if (c != null) {
            c.set(Calendar.HOUR_OF_DAY, hourOfDay);
            c.set(Calendar.MINUTE, minute);
            // Zeroing seconds means picking the current minute lands in the past: at 09:15:30,
            // choosing 09:15 gives 09:15:00, which then rolls over to tomorrow.
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            dialog.alarmTime = c.getTimeInMillis();
            // a time that has already passed today means the same time tomorrow
            if (dialog.alarmTime - System.currentTimeMillis() < 0) {
                dialog.alarmTime = dialog.alarmTime + AlarmManager.INTERVAL_DAY;
            }
        }
    }
}
