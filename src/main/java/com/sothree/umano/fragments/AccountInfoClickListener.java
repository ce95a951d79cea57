/*
 * Handles a tap on the account-info header. With no current user, or a user without an email, it
 * opens sign-up with source "profile". A user with an email gets a "nav.profile" tracking event,
 * and the host activity then shows the channel built from that user.
 */
package com.sothree.umano.fragments;

import android.view.View;

import com.sothree.umano.UmanoApplication;
import com.sothree.umano.data.Channel;
import com.sothree.umano.data.User;
import com.sothree.umano.util.MixpanelTracker;

class AccountInfoClickListener implements View.OnClickListener {

    final NotificationsFragment fragment;

    AccountInfoClickListener(NotificationsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        UmanoApplication app = (UmanoApplication) fragment.getActivity().getApplication();
        // The tap is ignored when the fragment holds no live activity reference, because each
        // later step goes through that reference.
        if (fragment.activityRef == null || fragment.activityRef.get() == null) return;

        User user = app.getCurrentUser();
        boolean hasEmail = user != null && user.hasEmail();

        if (!hasEmail) {
            fragment.activityRef.get().showSignUp("profile");
            return;
        }

        MixpanelTracker.getInstance(fragment.getActivity()).track("nav.profile");
        Channel channel = Channel.fromUser(app.getCurrentUser());
        fragment.activityRef.get().showChannel(channel);
    }
}
