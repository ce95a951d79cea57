/*
 * Asks the host callbacks to open the shown clip's comments in write mode, and does nothing until
 * both callbacks and a clip are set.
 */
package com.sothree.umano.widgets;

import android.view.View;

class AddCommentClickListener implements View.OnClickListener {

    final ClipDetailView view;

    AddCommentClickListener(ClipDetailView view) {
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        if (view.callbacks != null && view.clip != null)
            view.callbacks.onCommentsRequested(view.clip.getId(), true, "clip.comment.add");
    }
}
