/*
 * Feeds every touch event on a view into the activity's previousGestures detector; returning false
 * leaves the event for the view's own handling too.
 */
package com.sothree.umano.activities;

import android.view.MotionEvent;
import android.view.View;

class ClipTouchListener implements View.OnTouchListener {
    final ClipWebViewActivity activity;

    ClipTouchListener(ClipWebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        activity.previousGestures.onTouchEvent(event);
        return false;
    }
}
