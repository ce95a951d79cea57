/*
 * Empty-queue play button handler: if the fragment's weakly referenced host activity is still
 * alive, it asks that activity to play the current playlist.
 */
package com.sothree.umano.fragments;

import android.view.View;

class EmptyQueuePlayClickListener implements View.OnClickListener {
    final MediaPlayerFragment fragment;

    EmptyQueuePlayClickListener(MediaPlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (fragment.activityRef != null && fragment.activityRef.get() != null) {
            fragment.activityRef.get().playCurrentPlaylist();
        }
    }
}
