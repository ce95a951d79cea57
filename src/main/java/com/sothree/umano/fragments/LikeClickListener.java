/*
 * Like button handler: only when the fragment's weakly referenced host activity still exists and
 * the data manager reports a current clip does it hand that clip to the activity to like.
 */
package com.sothree.umano.fragments;

import android.view.View;

import com.sothree.umano.data.Clip;

class LikeClickListener implements View.OnClickListener {
    final MediaPlayerFragment fragment;

    LikeClickListener(MediaPlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (fragment.activityRef != null && fragment.activityRef.get() != null) {
            Clip clip = fragment.playlistManager.getCurrentClip();
            if (clip != null) {
                fragment.activityRef.get().likeClip(clip);
            }
        }
    }
}
