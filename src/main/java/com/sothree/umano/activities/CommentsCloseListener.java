/*
 * Cancels a pending reply: clearing replyUser drops the reply target, and hiding replyView with
 * GONE frees the space it took in the layout.
 */
package com.sothree.umano.activities;

import android.view.View;

class CommentsCloseListener implements View.OnClickListener {
    final CommentsActivity activity;

    CommentsCloseListener(CommentsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.replyUser = null;
        activity.replyView.setVisibility(View.GONE);
    }

}
