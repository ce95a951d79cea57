/*
 * Builds a dialog for choosing an alarm time of day. The constructor reads the last stored alarm
 * time from the application and places a themed TimePicker in the layout's content frame. It
 * presets the picker's hour and minute from that stored time, or from the current time when none
 * is stored. It then wires the set, clear and dismiss buttons to listener objects that receive
 * this dialog, and for set and clear also the application, the callback and the passed view.
 */
package com.sothree.umano.dialog;

import android.app.Activity;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;

import java.util.Calendar;

public class AlarmDialog extends BaseDialog {

    private final TimePicker timePicker;
    /**
     * Starts as the stored alarm time, where zero means no alarm is stored. It is package-visible,
     * so other classes in this package can read or change it.
     */
    long alarmTime;

    public AlarmDialog(Activity activity, final View view, final AlarmCallback callback) {
        super(activity);
        final UmanoApplication application = (UmanoApplication) activity.getApplication();

        alarmTime = application.getLastAlarmTime();

        setContentView(R.layout.dialog_alarm);

        FrameLayout layoutContent = (FrameLayout) findViewById(R.id.layout_content);

        // The picker is built in code with a Holo light dialog theme wrapped around the activity,
        // rather than taken from the layout, and is then added to the content frame.
        timePicker = new TimePicker(new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Light_Dialog_NoActionBar));
        layoutContent.addView(timePicker);

        timePicker.setOnTimeChangedListener(new AlarmTimeListener(this));

        Calendar cal = Calendar.getInstance();
        if (cal == null) {
            dismiss();
        } else {
            // Zero means no stored alarm, so the calendar keeps the current time; for example,
            // with nothing stored at 14:05 the picker opens at 14:05.
            if (alarmTime != 0) {
                cal.setTimeInMillis(alarmTime);
            }

            timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));

            ((TextView) findViewById(R.id.lbl_dialog_header)).setTypeface(application.getTypeface("Regular"));

            Button btnSet = (Button) findViewById(R.id.btn_set_update);
            btnSet.setTypeface(application.getTypeface("Light"));
            // A stored alarm (a value above zero) labels the button as an update; otherwise it
            // reads as set.
            btnSet.setText(application.getLastAlarmTime() > 0 ? activity.getString(R.string.lbl_update) : activity.getString(R.string.lbl_set));
            btnSet.setOnClickListener(new AlarmSetClickListener(this, activity, application, callback, view));

            Button btnClear = (Button) findViewById(R.id.btn_clear);
            btnClear.setTypeface(application.getTypeface("Light"));
            // Clear and its divider are shown only when an alarm is stored, so with none the row
            // holds just set and dismiss.
            btnClear.setVisibility(application.getLastAlarmTime() > 0 ? View.VISIBLE : View.GONE);
            findViewById(R.id.btn_clear_divider).setVisibility(application.getLastAlarmTime() > 0 ? View.VISIBLE : View.GONE);
            btnClear.setOnClickListener(new AlarmClearClickListener(this, application, callback, view));

            Button btnDismiss = (Button) findViewById(R.id.btn_dismiss);
            btnDismiss.setTypeface(application.getTypeface("Light"));
            btnDismiss.setOnClickListener(new AlarmDismissClickListener(this));
        }
    }
}
