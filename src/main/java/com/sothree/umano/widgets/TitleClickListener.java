/*
 * Reports a tap on the clip title to the host's onTitleClicked when callbacks are set.
 */
package com.sothree.umano.widgets;

import android.view.View;

class TitleClickListener implements View.OnClickListener {

    final ClipDetailView view;

    TitleClickListener(ClipDetailView view) {
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        if (view.callbacks != null)
            view.callbacks.onTitleClicked();
    }
}
