/*
 * Handles OK on the warning dialog raised by SlowSpeedClickListener. It sets the clip fragment,
 * reached through that parent listener, to SLOW playback, redraws its playback controls, and then
 * closes the warning.
 */
package com.sothree.umano.fragments;

import android.view.View;

import com.sothree.umano.audio.PlaybackSpeed;
import com.sothree.umano.dialog.AlertDialog;

class SlowConfirmClickListener implements View.OnClickListener {

    final SlowSpeedClickListener parent;
    final AlertDialog dialog;

    SlowConfirmClickListener(SlowSpeedClickListener parent, AlertDialog dialog) {
        this.parent = parent;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        parent.fragment.playbackController.setPlaybackSpeed(PlaybackSpeed.SLOW);
        parent.fragment.refreshPlaybackControls();
        dialog.dismiss();
    }

}
