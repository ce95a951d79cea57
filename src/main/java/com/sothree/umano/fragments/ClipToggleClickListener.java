/*
 * Toggles play and pause on the fragment's playback controller on every click, with no null or
 * state checks.
 */
package com.sothree.umano.fragments;

import android.view.View;

/** click listener for the playback control button */
class ClipToggleClickListener implements View.OnClickListener {

    final ClipFragment fragment;

    ClipToggleClickListener(ClipFragment f) {
        fragment = f;
    }

    @Override
    public void onClick(View v) {
        fragment.playbackController.togglePlayPause();
    }
}
