/*
 * Handles the click on a comment's delete option: it asks the comments activity to delete that
 * comment by id, then dismisses the dialog that showed the option.
 */
package com.sothree.umano.activities;

import android.view.View;

import com.sothree.umano.data.Comment;
import com.sothree.umano.dialog.AlertDialog;

class CommentDeleteListener implements View.OnClickListener {
    final CommentsActivity activity;
    final Comment comment;
    final AlertDialog dialog;

    CommentDeleteListener(CommentsActivity activity, Comment comment, AlertDialog dialog) {
        this.activity = activity;
        this.comment = comment;
        this.dialog = dialog;

    }

    @Override
    public void onClick(View v) {
        activity.deleteComment(comment.getId());
        dialog.dismiss();
    }
}
