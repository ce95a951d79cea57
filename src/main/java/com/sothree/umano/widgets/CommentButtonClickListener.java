/*
 * Asks the host callbacks to show the current clip's comments in read mode, tagged
 * clip.comment.view, and is ignored until callbacks and a clip are set.
 */
package com.sothree.umano.widgets;

import android.view.View;

class CommentButtonClickListener implements View.OnClickListener {

    final ClipDetailView view;

    CommentButtonClickListener(ClipDetailView view) {
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        if (view.callbacks != null && view.clip != null)
            view.callbacks.onCommentsRequested(view.clip.getId(), false, "clip.comment.view");
    }
}
