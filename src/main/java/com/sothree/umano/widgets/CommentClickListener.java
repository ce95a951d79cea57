/*
 * Handles taps on a short comment row by asking the host callbacks to open the current clip's
 * comments in read mode.
 */
package com.sothree.umano.widgets;

import android.view.View;

class CommentClickListener implements View.OnClickListener {

    final ClipDetailView view;

    CommentClickListener(ClipDetailView view) {
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        if (view.callbacks != null)
            view.callbacks.onCommentsRequested(view.clip.getId(), false, "clip.comment.view");
    }
}
