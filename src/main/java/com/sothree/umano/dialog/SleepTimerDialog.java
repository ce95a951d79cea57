/*
 * Lets the user set, update or clear a sleep timer of 1 to 60 minutes with a seek bar. At
 * construction it reads the application's last sleep time to decide whether a timer is active.
 * That choice picks the ok label, shows or hides the clear button, and adds "remaining" to the
 * live label. SleepTimerSetClickListener reads the seek bar's value when the set button is
 * pressed.
 */
package com.sothree.umano.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;

public class SleepTimerDialog extends BaseDialog implements SeekBar.OnSeekBarChangeListener {

    final SeekBar seekBar;
    private final TextView timeLabel;
    /**
     * Fixed at construction, so the label suffix and the buttons do not change if the timer
     * expires while the dialog is open.
     */
    private final boolean hasActiveTimer;

    public SleepTimerDialog(Activity activity, SleepTimerCallback callback) {
        super(activity);

        UmanoApplication application = (UmanoApplication) activity.getApplication();

        long lastSleepTime = application.getLastSleepTime() - System.currentTimeMillis();
        int lastSleepMinutes;
        // less than a minute left still counts as one minute
        if (lastSleepTime >= 60000L || lastSleepTime <= 0) {
            // Whole minutes by truncation: 150,000 ms left gives 2, and any time at or before now
            // gives zero or less.
            lastSleepMinutes = Math.round(lastSleepTime) / 60000;
        } else {
            lastSleepMinutes = 1;
        }
        hasActiveTimer = (lastSleepMinutes > 0);
        // With no active timer, the slider starts at 30 minutes.
        if (lastSleepMinutes <= 0) {
            lastSleepMinutes = 30;
        }

        setContentView(R.layout.dialog_sleep_timer);
        TextView header = (TextView) findViewById(R.id.lbl_dialog_header);
        header.setTypeface(application.getTypeface("Regular"));
        TextView text = (TextView) findViewById(R.id.lbl_dialog_text);
        text.setTypeface(application.getTypeface("Light"));
        Button okButton = (Button) findViewById(R.id.btn_set_update);
        okButton.setTypeface(application.getTypeface("Light"));
        okButton.setText(hasActiveTimer ? activity.getString(R.string.lbl_update) : activity.getString(R.string.lbl_set));
        okButton.setOnClickListener(new SleepTimerSetClickListener(this, activity, application, callback));
        Button cancelButton = (Button) findViewById(R.id.btn_clear);
        cancelButton.setTypeface(application.getTypeface("Light"));
        cancelButton.setVisibility(hasActiveTimer ? View.VISIBLE : View.GONE);
        findViewById(R.id.btn_clear_divider).setVisibility(hasActiveTimer ? View.VISIBLE : View.GONE);
        cancelButton.setOnClickListener(new SleepTimerClearClickListener(this, activity, application, callback));
        Button dismissButton = (Button) findViewById(R.id.btn_dismiss);
        dismissButton.setTypeface(application.getTypeface("Light"));
        dismissButton.setOnClickListener(new SleepTimerDismissClickListener(this));

        timeLabel = (TextView) findViewById(R.id.lbl_sleep_time);
        timeLabel.setTypeface(application.getTypeface("Regular"));

        seekBar = (SeekBar) findViewById(R.id.progress_sleep_time);
        seekBar.setOnSeekBarChangeListener(this);
        // Setting progress fires onProgressChanged, which writes timeLabel, so timeLabel must
        // already be assigned above.
        seekBar.setProgress(lastSleepMinutes);
        seekBar.setMax(60);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Zero is shown as one minute, matching how the set listener treats zero.
        if (progress == 0) {
            progress = 1;
        }
        int totalHours = progress / 60;
        int totalMinutes = progress % 60;

        String isRemaining = hasActiveTimer ? " remaining" : "";
        String hours = (totalHours > 0) ? totalHours + " hr " : "";

        // Minutes below ten are zero-padded: progress 5 shows "05 min", and progress 60 shows "1
        // hr 00 min".
        if (totalMinutes < 10) {
            timeLabel.setText(hours + "0" + totalMinutes + " min" + isRemaining);
        } else {
            timeLabel.setText(hours + totalMinutes + " min" + isRemaining);
        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        //do nothing
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        //do nothing
    }
}
