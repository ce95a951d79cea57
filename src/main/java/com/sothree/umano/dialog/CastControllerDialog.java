/*
 * Shows a dialog for a cast device: a header with the device id, a volume slider, a loading
 * spinner, and disconnect and dismiss buttons. The constructor registers the dialog as a volume
 * listener on the shared CastPlaybackManager, and onStop removes it again. Slider moves made by
 * the user go to setVolume as a fraction from 0 to 1, while volume callbacks from the manager move
 * the slider. onDisconnected either dismisses the dialog or refreshes the views through
 * updateViews, which switches between the volume row and the spinner by connection state.
 */
package com.sothree.umano.dialog;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.audio.CastPlaybackManager;
import com.sothree.umano.audio.VolumeListener;
import com.sothree.umano.util.MixpanelTracker;

public class CastControllerDialog extends BaseDialog implements SeekBar.OnSeekBarChangeListener, VolumeListener {

    private Button disconnectButton;
    private ProgressBar loadingIndicator;
    private View volumeLayout;
    private SeekBar volumeSeekBar;
    /**
     * Package-private so CastDisconnectClickListener can read it and call disconnect.
     */
    CastPlaybackManager castManager;

    public CastControllerDialog(Activity context) {
        super(context);

        UmanoApplication app = ((UmanoApplication)context.getApplication());

        this.castManager = CastPlaybackManager.getInstance(app);
        // Paired with removeVolumeListener in onStop; without that removal the manager would keep
        // calling this dialog after it stops.
        this.castManager.addVolumeListener(this);

        setContentView(R.layout.dialog_cast_controller);

        TextView header = (TextView) findViewById(R.id.lbl_dialog_header);
        header.setTypeface(app.getTypeface("Regular"));
        header.setText(castManager.getDeviceId());

        disconnectButton = ((Button) findViewById(R.id.btn_disconnect));
        disconnectButton.setTypeface(app.getTypeface("Light"));
        disconnectButton.setOnClickListener(new CastDisconnectClickListener(this));

        Button cancel = (Button) findViewById(R.id.btn_dismiss);
        cancel.setTypeface(app.getTypeface("Light"));
        cancel.setOnClickListener(new CastControllerDismissClickListener(this));

        volumeLayout = findViewById(R.id.volume_layout);
        volumeSeekBar = (SeekBar) findViewById(R.id.cast_volume);
        volumeSeekBar.setOnSeekBarChangeListener(this);
        // The slider runs from 0 to 100, so a progress of 35 stands for a volume of 0.35.
        volumeSeekBar.setMax((int) (1.0 * 100));

        loadingIndicator = (ProgressBar) findViewById(R.id.loading_indicator);

        updateViews();

        MixpanelTracker.getInstance(getContext()).track("cast.dialog.control.render");
    }

    @Override
    protected void onStop() {
        super.onStop();

        if(this.castManager != null) {
            this.castManager.removeVolumeListener(this);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress set in code, as by onVolumeChanged and updateViews, arrives with fromUser
        // false, so a volume reported by the manager is not sent straight back to it.
        if (fromUser) {
            // Maps progress back to a fraction: 35 becomes 0.35.
            castManager.setVolume( (1.0 * progress) / 100 );
            MixpanelTracker.getInstance(getContext()).track("cast.dialog.control.volumechange");
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Nothing
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Nothing
    }

    @Override
    public void onDisconnected() {
        // When not connected, the dismiss is posted to a Handler on the calling thread's looper
        // rather than run here, so it happens on a later pass of that looper.
        if (castManager == null || !castManager.isConnected()) {
            final Handler handler = new Handler();
            handler.post(new CastControllerDismissRunnable(this));
        } else {
            // Still connected, so only the views are refreshed.
            updateViews();
        }
    }

    @Override
    public void onVolumeChanged(double value) {
        // Truncates to a whole percent: 0.456 becomes 45.
        volumeSeekBar.setProgress((int) (value * 100));
    }

    private void updateViews() {
        // Connected shows the volume row and hides the spinner; not connected hides the volume row
        // and shows the spinner.
        boolean isConnected = castManager.isConnected();

        int visibility = isConnected ? View.VISIBLE : View.GONE;
        volumeLayout.setVisibility(visibility);
        if (isConnected) {
            // Same truncation as onVolumeChanged: 0.999 gives 99.
            int volume = (int) (castManager.getVolume() * 100);
            volumeSeekBar.setProgress(volume);
        }

        loadingIndicator.setVisibility(isConnected ? View.GONE : View.VISIBLE);
    }

}
