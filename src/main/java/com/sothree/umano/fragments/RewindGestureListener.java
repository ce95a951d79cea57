/*
 * Gesture handling for the rewind control. A confirmed single tap skips to the previous item, and
 * a double tap records "playback.rewind" and rewinds. onDown returns true because a
 * GestureDetector only goes on to report taps for gestures whose down event was accepted. Each
 * action is skipped while the fragment has no playback controller.
 */
package com.sothree.umano.fragments;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.sothree.umano.util.MixpanelTracker;

class RewindGestureListener extends GestureDetector.SimpleOnGestureListener {
    final ClipFragment fragment;

    RewindGestureListener(ClipFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (fragment.playbackController != null) {
            fragment.playbackController.skipToPrevious();
        }

        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        MixpanelTracker.getInstance(fragment.getActivity()).track("playback.rewind");
        if (fragment.playbackController != null) {
            fragment.playbackController.rewind();
        }
        return true;
    }
}
