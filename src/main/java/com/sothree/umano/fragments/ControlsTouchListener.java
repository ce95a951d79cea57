/*
 * Passes each touch on its view to the fragment's previousGestures detector and returns false, so
 * the view still handles the event itself.
 */
package com.sothree.umano.fragments;

import android.view.MotionEvent;
import android.view.View;

class ControlsTouchListener implements View.OnTouchListener {
    final ClipFragment fragment;

    ControlsTouchListener(ClipFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        fragment.previousGestures.onTouchEvent(event);
        return false;
    }
}
