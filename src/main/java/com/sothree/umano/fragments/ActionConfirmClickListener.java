package com.sothree.umano.fragments;

import android.view.View;

import com.sothree.umano.login.BrowseView;

/**
 * Refreshes the controls only when the host is a BrowseView that reports it can show this clip.
 */
class ActionConfirmClickListener implements View.OnClickListener {
    final ClipFragment fragment;

    ActionConfirmClickListener(ClipFragment clipFragment) {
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
