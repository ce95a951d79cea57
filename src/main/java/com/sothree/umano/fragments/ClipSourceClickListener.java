/*
 * Handles taps on a clip's source line by logging a "clip.channel" event. If the host activity is
 * a BrowseView and the fragment has a clip, it opens that clip's source channel.
 */
package com.sothree.umano.fragments;

import android.view.View;

import com.sothree.umano.login.BrowseView;
import com.sothree.umano.util.MixpanelTracker;

class ClipSourceClickListener implements View.OnClickListener {
    final ClipFragment fragment;

    ClipSourceClickListener(ClipFragment clipFragment) {
        fragment = clipFragment;
    }

    @Override
    public void onClick(View v) {
        MixpanelTracker.getInstance(fragment.getActivity()).track("clip.channel");
        if (fragment.getActivity() instanceof BrowseView) {
            if(fragment.clip != null) {
                ((BrowseView) fragment.getActivity()).showChannel(fragment.clip.getSourceChannel());
            }
        }
    }
}
