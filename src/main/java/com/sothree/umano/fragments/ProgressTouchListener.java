/*
 * Passes each touch on its view to the fragment's nextGestures detector and returns false, so the
 * view still handles the event itself.
 */
package com.sothree.umano.fragments;

import android.view.MotionEvent;
import android.view.View;

class ProgressTouchListener implements View.OnTouchListener {
    final ClipFragment fragment;

    ProgressTouchListener(ClipFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        fragment.nextGestures.onTouchEvent(event);
        return false;
    }
}
