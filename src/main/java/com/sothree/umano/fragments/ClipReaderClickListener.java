/*
 * Records a "clip.reader" tracking event when tapped, then asks the hosting BrowseView to open a
 * channel built from the user who recorded the fragment's clip. The channel is opened only when
 * the host is a BrowseView and a clip is set.
 */
package com.sothree.umano.fragments;

import android.view.View;

import com.sothree.umano.data.Channel;
import com.sothree.umano.login.BrowseView;
import com.sothree.umano.util.MixpanelTracker;

class ClipReaderClickListener implements View.OnClickListener {
    final ClipFragment fragment;

    ClipReaderClickListener(ClipFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        MixpanelTracker.getInstance(fragment.getActivity()).track("clip.reader");

        //Show the channel of the user who recorded the clip
        if (fragment.getActivity() instanceof BrowseView && fragment.clip != null) {
            ((BrowseView) fragment.getActivity()).showChannel(Channel.fromUser(fragment.clip.getRecordedBy()));
        }
    }
}
