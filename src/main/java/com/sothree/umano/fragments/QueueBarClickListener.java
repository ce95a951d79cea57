/*
 * Tapping the queue bar asks the fragment's weakly referenced host activity, if still alive, to
 * toggle the player panel.
 */
package com.sothree.umano.fragments;

import android.view.View;

class QueueBarClickListener implements View.OnClickListener {
    final MediaPlayerFragment fragment;

    QueueBarClickListener(MediaPlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (fragment.activityRef != null && fragment.activityRef.get() != null) {
            fragment.activityRef.get().togglePlayerPanel();
        }
    }
}
