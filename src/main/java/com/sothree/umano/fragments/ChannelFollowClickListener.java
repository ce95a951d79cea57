/*
 * Handles a tap on a channel's follower count by logging a "channel.followers" analytics event and
 * then asking the hosting activity to open a catalog built from that channel.
 */
package com.sothree.umano.fragments;

import android.view.View;

import com.sothree.umano.data.Catalog.CatalogConfig;
import com.sothree.umano.util.MixpanelTracker;

class ChannelFollowClickListener implements View.OnClickListener {

    final ChannelFragment fragment;

    ChannelFollowClickListener(ChannelFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        MixpanelTracker.getInstance(fragment.getActivity()).track("channel.followers");
        // The event is tracked on every click, but the catalog opens only while the activity
        // reference is still set and a channel has been loaded on the fragment.
        if (fragment.activityRef != null && fragment.activityRef.get() != null && fragment.channel != null) {
            fragment.activityRef.get().showCatalog(new CatalogConfig(fragment.channel, fragment.getResources()),
                    true, fragment.channel.getSubscriberCount());
        }
    }
}
