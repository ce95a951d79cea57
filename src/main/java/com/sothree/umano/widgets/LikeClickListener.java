/*
 * Forwards a tap on the like button to the host's onLikeClicked; the view's own like display is
 * not changed here.
 */
package com.sothree.umano.widgets;

import android.view.View;

class LikeClickListener implements View.OnClickListener {

    final ClipDetailView view;

    LikeClickListener(ClipDetailView view) {
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        if (view.callbacks != null)
            view.callbacks.onLikeClicked();
    }
}
