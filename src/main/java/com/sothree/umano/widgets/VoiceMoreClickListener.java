/*
 * A tap on the voice section hands the clip's recorder to the host's onUserSelected, when
 * callbacks are set.
 */
package com.sothree.umano.widgets;

import android.view.View;

class VoiceMoreClickListener implements View.OnClickListener {

    final ClipDetailView view;

    VoiceMoreClickListener(ClipDetailView view) {
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        if (view.callbacks != null)
            view.callbacks.onUserSelected(view.clip.getRecordedBy());
    }
}
