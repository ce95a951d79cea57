/*
 * A tap on the source name hands the current clip to the host's onClipSelected, once both
 * callbacks and a clip exist.
 */
package com.sothree.umano.widgets;

import android.view.View;

class SourceClickListener implements View.OnClickListener {

    final ClipDetailView view;

    SourceClickListener(ClipDetailView view) {
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        if (view.callbacks != null && view.clip != null)
            view.callbacks.onClipSelected(view.clip);
    }
}
