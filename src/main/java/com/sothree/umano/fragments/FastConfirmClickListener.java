/*
 * Handles OK on the warning dialog raised by FastSpeedClickListener. It sets the clip fragment,
 * reached through that parent listener, to FAST playback, redraws its playback controls, and then
 * closes the warning.
 */
package com.sothree.umano.fragments;

import android.view.View;

import com.sothree.umano.audio.PlaybackSpeed;
import com.sothree.umano.dialog.AlertDialog;

class FastConfirmClickListener implements View.OnClickListener {

    final FastSpeedClickListener parent;
    final AlertDialog dialog;

    FastConfirmClickListener(FastSpeedClickListener parent, AlertDialog dialog) {
        this.parent = parent;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        parent.fragment.playbackController.setPlaybackSpeed(PlaybackSpeed.FAST);
        parent.fragment.refreshPlaybackControls();
        dialog.dismiss();
    }

}
