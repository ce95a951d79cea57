/*
 * Play/pause click handler: it pauses only in the PLAYING state, so buffering, paused and stopped
 * states all call play; a fragment without a playback controller ignores the click.
 */
package com.sothree.umano.fragments;

import android.view.View;

import com.sothree.umano.audio.PlayerState;

class TogglePlayListener implements View.OnClickListener {
    final MediaPlayerFragment fragment;

    TogglePlayListener(MediaPlayerFragment mediaPlayerFragment) {
        fragment = mediaPlayerFragment;
    }

    @Override
    public void onClick(View v) {
        if (fragment.playbackController != null) {
            if (fragment.playbackController.getPlaybackState() == PlayerState.PLAYING) {
                fragment.playbackController.pause();
            } else {
                fragment.playbackController.play();
            }
        }
    }
}
