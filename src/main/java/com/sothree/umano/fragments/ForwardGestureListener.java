/*
 * Gesture handling for the forward control. A confirmed single tap skips to the next item, and a
 * double tap records "playback.forward" and fast-forwards. onDown returns true because a
 * GestureDetector only goes on to report taps for gestures whose down event was accepted. Each
 * action is skipped while the fragment has no playback controller.
 */
package com.sothree.umano.fragments;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.sothree.umano.util.MixpanelTracker;

class ForwardGestureListener extends GestureDetector.SimpleOnGestureListener {
    final ClipFragment fragment;

    ForwardGestureListener(ClipFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (fragment.playbackController != null) {
            fragment.playbackController.skipToNext();
        }

        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        MixpanelTracker.getInstance(fragment.getActivity()).track("playback.forward");
        if (fragment.playbackController != null) {
            fragment.playbackController.fastForward();
        }
        return true;
    }
}
