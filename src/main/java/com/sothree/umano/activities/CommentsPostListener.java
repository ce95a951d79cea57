/*
 * Posts the comment input's text with leading and trailing whitespace trimmed; the trimmed string,
 * possibly empty, goes straight to postComment.
 */
package com.sothree.umano.activities;

import android.view.View;

class CommentsPostListener implements View.OnClickListener {
    final CommentsActivity activity;

    CommentsPostListener(CommentsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.postComment(activity.commentInput.getText().toString().trim());
    }
}
