/*
 * On any touch, switches the comments list to scroll to its bottom whenever its data changes;
 * returning false lets the touch still reach the list normally.
 */
package com.sothree.umano.activities;

import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

class CommentsTouchListener implements View.OnTouchListener{
    final CommentsActivity activity;

    CommentsTouchListener(CommentsActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        activity.commentsList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        return false;
    }
}
