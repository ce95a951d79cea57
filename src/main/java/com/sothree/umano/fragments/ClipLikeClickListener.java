package com.sothree.umano.fragments;

import android.view.View;

import com.sothree.umano.login.BrowseView;

/**
 * Likes the clip through the host and refreshes the controls when the like was done.
 */
class ClipLikeClickListener implements View.OnClickListener {
    final ClipFragment fragment;

    ClipLikeClickListener(ClipFragment clipFragment) {
        fragment = clipFragment;
    }

    @Override
    public void onClick(View v) {
        if (fragment.getActivity() instanceof BrowseView && ((BrowseView) fragment.getActivity()).likeClip(
                fragment.clip)) {
            fragment.refreshPlaybackControls();
        }
    }
}
