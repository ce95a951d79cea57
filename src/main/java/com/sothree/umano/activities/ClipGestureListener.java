/*
 * Turns taps on a clip view into playback commands: a single tap skips to the previous item only
 * while the player is playing, and a double tap rewinds. Both do nothing when the activity has no
 * playback controller.
 */
package com.sothree.umano.activities;

import android.view.GestureDetector;
import android.view.MotionEvent;

class ClipGestureListener extends GestureDetector.SimpleOnGestureListener {
    final ClipWebViewActivity activity;

    ClipGestureListener(ClipWebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // onSingleTapConfirmed fires only after the double-tap window passes with no second tap,
        // so one gesture never triggers both the skip and the rewind.
        if(activity.playbackController != null) {
            if(activity.playbackController.isPlaying()) {
                activity.playbackController.skipToPrevious();
            }
        }
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if(activity.playbackController != null) {
            activity.playbackController.rewind();
        }
        return true;
    }
}
