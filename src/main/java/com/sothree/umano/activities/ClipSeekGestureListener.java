/*
 * Handles taps for the forward direction: a single tap skips to the next item only when the player
 * state is PAUSED, and a double tap fast-forwards. Both do nothing when there is no playback
 * controller.
 */
package com.sothree.umano.activities;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.sothree.umano.audio.PlayerState;

class ClipSeekGestureListener extends GestureDetector.SimpleOnGestureListener {
    final ClipWebViewActivity activity;

    ClipSeekGestureListener(ClipWebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if(activity.playbackController != null) {
            // Any other state, including PLAYING and BUFFERING, makes the single tap do nothing.
            if(activity.playbackController.getPlaybackState() == PlayerState.PAUSED) {
                activity.playbackController.skipToNext();
            }
        }
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if(activity.playbackController != null) {
            activity.playbackController.fastForward();
        }
        return true;
    }
}
