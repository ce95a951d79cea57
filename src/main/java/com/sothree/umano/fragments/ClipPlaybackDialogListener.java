package com.sothree.umano.fragments;

import android.view.View;

import com.sothree.umano.audio.PlaybackSpeed;
import com.sothree.umano.dialog.AlertDialog;

/** click listener that resets the playback speed to normal and closes the dialog */
class ClipPlaybackDialogListener implements View.OnClickListener {

    final ClipFragment fragment;
    final AlertDialog dialog;

    ClipPlaybackDialogListener(ClipFragment f, AlertDialog d) {
        fragment = f;
        dialog = d;
    }

    @Override
    public void onClick(View v) {
        // Reset the speed before refreshing so the controls show normal speed, then close the
        // dialog.
        fragment.playbackController.setPlaybackSpeed(PlaybackSpeed.NORMAL);
        fragment.refreshPlaybackControls();
        dialog.dismiss();
    }
}
