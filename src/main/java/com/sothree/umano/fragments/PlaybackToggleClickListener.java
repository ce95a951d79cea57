/*
 * Pauses playback on click through the fragment's playback controller, and does nothing while that
 * controller is null.
 */
package com.sothree.umano.fragments;

import android.view.View;

class PlaybackToggleClickListener implements View.OnClickListener {
    final ClipFragment fragment;

    PlaybackToggleClickListener(ClipFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (fragment.playbackController != null) {
            fragment.playbackController.pause();
        }
    }
}
