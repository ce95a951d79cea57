/*
 * Toggles playback from a button: when the state is PLAYING it pauses, and in every other state,
 * such as PAUSED, BUFFERING or IDLE, it calls play. Nothing happens when there is no controller.
 */
package com.sothree.umano.activities;

import android.view.View;

import com.sothree.umano.audio.PlayerState;

class PlayPauseClickListener implements View.OnClickListener {
    final ClipWebViewActivity activity;

    PlayPauseClickListener(ClipWebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.playbackController != null) {
            if(activity.playbackController.getPlaybackState() == PlayerState.PLAYING)
                activity.playbackController.pause();
            else
                activity.playbackController.play();
        }
    }
}
