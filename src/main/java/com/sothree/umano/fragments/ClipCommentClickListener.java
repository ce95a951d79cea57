/*
 * Records a comment-view analytics event on every click, even when no comments open. It then opens
 * the comments for the current clip, but only when the host is a BrowseView and the fragment has a
 * clip loaded.
 */
package com.sothree.umano.fragments;

import android.view.View;

import com.sothree.umano.login.BrowseView;
import com.sothree.umano.util.MixpanelTracker;

/** click listener for the comment button */
class ClipCommentClickListener implements View.OnClickListener {

    final ClipFragment fragment;

    ClipCommentClickListener(ClipFragment f) {
        fragment = f;
    }

    @Override
    public void onClick(View v) {
        MixpanelTracker.getInstance(fragment.getActivity()).track("clip.comment.view");
        if (fragment.getActivity() instanceof BrowseView && fragment.clip != null) {
            ((BrowseView) fragment.getActivity()).showComments(fragment.clip.getId(), false);
        }
    }
}
