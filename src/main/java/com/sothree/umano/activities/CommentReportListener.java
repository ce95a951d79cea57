/*
 * Handles the click on a comment's report option: it asks the comments activity to flag that
 * comment by id, then dismisses the dialog that showed the option.
 */
package com.sothree.umano.activities;

import android.view.View;

import com.sothree.umano.data.Comment;
import com.sothree.umano.dialog.AlertDialog;

class CommentReportListener implements View.OnClickListener {
    final CommentsActivity activity;
    final Comment comment;
    final AlertDialog dialog;

    CommentReportListener(CommentsActivity activity, Comment comment, AlertDialog dialog) {
        this.activity = activity;
        this.comment = comment;
        this.dialog = dialog;

    }

    @Override
    public void onClick(View v) {
        activity.flagComment(comment.getId());
        dialog.dismiss();
    }
}
