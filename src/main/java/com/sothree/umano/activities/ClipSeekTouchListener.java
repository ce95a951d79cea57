/*
 * Feeds every touch event on a view into the activity's nextGestures detector; returning false
 * leaves the event for the view's own handling too.
 */
package com.sothree.umano.activities;

import android.view.MotionEvent;
import android.view.View;

class ClipSeekTouchListener implements View.OnTouchListener {
    final ClipWebViewActivity activity;

    ClipSeekTouchListener(ClipWebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        activity.nextGestures.onTouchEvent(event);
        return false;
    }
}
