/*
 * Starts playback through the fragment's playback controller on each click, with no null check on
 * the controller.
 */
package com.sothree.umano.fragments;

import android.view.View;

class PlaybackControlClickListener implements View.OnClickListener {
    final ClipFragment fragment;

    PlaybackControlClickListener(ClipFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.playbackController.play();
    }
}
