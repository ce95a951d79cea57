/*
 * When the application reports itself online, a click toggles the channel's subscription. It logs
 * the change, flips the local flag, refreshes the header and restarts loader 202 with the fragment
 * as its callbacks. When offline, it shows a no-connection status through the activity reference
 * if that reference is still held.
 */
package com.sothree.umano.fragments;

import android.view.View;

import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.util.MixpanelTracker;

class FollowClickListener implements View.OnClickListener {

    
    final ChannelFragment fragment;
    
    FollowClickListener(ChannelFragment fragment) {
        this.fragment = fragment;
    }
            
    @Override
    public void onClick(View v) {
        UmanoApplication application =
                (UmanoApplication) fragment.getActivity().getApplication();
        
        if (application.isOnline()) {
            // The "on" value is computed before the flip, so it records the state being set: "1"
            // when subscribing, "0" when unsubscribing.
            MixpanelTracker.getInstance(fragment.getActivity())
                    .track("channel.follow",
                            "on", !fragment.channel.isSubscribed() ? "1" : "0",
                            "from", "channel");
            
            // The local flag changes before the loader restarts, so updateHeader already shows the
            // new state.
            fragment.channel.setSubscribed(!fragment.channel.isSubscribed());
            fragment.updateHeader();
            
            fragment.getLoaderManager().restartLoader(
                    202, null, fragment);
        } else if (fragment.activityRef != null && fragment.activityRef.get() != null) {
            fragment.activityRef.get().showStatus(
                    fragment.getResources().getString(R.string.error_no_connection));
        }
    }
}
