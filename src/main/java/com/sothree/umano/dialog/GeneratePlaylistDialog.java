package com.sothree.umano.dialog;

import android.app.Activity;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;

/**
 * Picks a playlist length between 10 and 120, shown as m:ss. The seek bar holds the length minus
 * 10.
 */
public class GeneratePlaylistDialog extends BaseDialog implements SeekBar.OnSeekBarChangeListener {

    final SeekBar seekBar;
    private final TextView timeLabel;

    public GeneratePlaylistDialog(Activity activity, final GenerateTimeCallback callback) {
        super(activity);
        final UmanoApplication application = (UmanoApplication) activity.getApplication();

        int currentTime = application.getGenerateLength();
        setContentView(R.layout.dialog_generate_playlist);

        ((TextView) findViewById(R.id.lbl_dialog_header)).setTypeface(application.getTypeface("Regular"));
        ((TextView) findViewById(R.id.lbl_dialog_text)).setTypeface(application.getTypeface("Light"));

        Button btnCancel = (Button) findViewById(R.id.btn_cancel);
        btnCancel.setTypeface(application.getTypeface("Light"));
        btnCancel.setOnClickListener(new GeneratePlaylistCancelListener(this));

        Button btnOk = (Button) findViewById(R.id.btn_ok);
        btnOk.setTypeface(application.getTypeface("Light"));
        btnOk.setOnClickListener(new GeneratePlaylistOkListener(this, application, callback));

        timeLabel = (TextView) findViewById(R.id.lbl_generate_time);
        timeLabel.setTypeface(application.getTypeface("Light"));

        seekBar = (SeekBar) findViewById(R.id.progress_generate_time);
        seekBar.setOnSeekBarChangeListener(this);
        // A stored length of 40 becomes progress 30. Bar zero means the minimum of 10, and a max
        // of 110 gives an upper end of 120; it is set first, so a stored 120 is not cut to the
        // default max of 100. The listener is attached first so a changed progress also fills in
        // the label.
        seekBar.setMax(110);
        seekBar.setProgress(currentTime - 10);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Adds back the offset of 10. For example, progress 65 gives 75, shown as "1:15", and
        // progress 55 gives 65, shown as "1:05" with the padded zero.
        int min = (progress + 10) / 60;
        int sec = (progress + 10) % 60;
        if (sec < 10) {
            timeLabel.setText(min + ":0" + sec);
        } else {
            timeLabel.setText(min + ":" + sec);
        }
    }

    /**
     * Touch tracking needs no handling. Only progress changes update the label.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
