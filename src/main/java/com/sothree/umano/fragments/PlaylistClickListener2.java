package com.sothree.umano.fragments;

import android.view.View;

/**
 * Clears the named flag for the clip that is currently playing.
 */
class PlaylistClickListener2 implements View.OnClickListener {
    final MediaPlayerFragment fragment;

    PlaylistClickListener2(MediaPlayerFragment mediaPlayerFragment) {
        fragment = mediaPlayerFragment;
    }

    @Override
    public void onClick(View v) {
        // Does nothing once the activity reference is gone.
        if (fragment.activityRef != null && fragment.activityRef.get() != null) fragment.activityRef.get().showComments(fragment.playlistManager.getCurrentClipId(), false);
    }
}
