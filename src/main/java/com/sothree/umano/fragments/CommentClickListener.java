/*
 * Click handler holding a MediaPlayerFragment; it passes the current clip id from the fragment's
 * playlist manager, with false, to the activity's showComments, and does nothing when the activity
 * reference is unset or cleared.
 */
package com.sothree.umano.fragments;

import android.view.View;

/**
 * Opens the comments of the clip that is currently playing.
 */
class CommentClickListener implements View.OnClickListener {
    final MediaPlayerFragment fragment;

    CommentClickListener(MediaPlayerFragment mediaPlayerFragment) {
        fragment = mediaPlayerFragment;
    }

    @Override
    public void onClick(View v) {
        if (fragment.activityRef != null && fragment.activityRef.get() != null) fragment.activityRef.get().showComments(fragment.playlistManager.getCurrentClipId(), false);
    }
}
