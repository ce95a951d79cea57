/*
 * Starts the invite flow through the host activity and passes whether the current user is
 * eligible. A user who is not premium, or whose premium has an end date, is eligible. No user, or
 * a premium user without an end date, is not.
 */
package com.sothree.umano.fragments;

import android.view.View;

import com.sothree.umano.UmanoApplication;
import com.sothree.umano.data.User;

class InviteFriendsClickListener implements View.OnClickListener {

    final NotificationsFragment fragment;
    final UmanoApplication application;

    InviteFriendsClickListener(NotificationsFragment fragment, UmanoApplication application) {
        this.fragment = fragment;
        this.application = application;
    }

    @Override
    public void onClick(View v) {
        if (fragment.activityRef == null || fragment.activityRef.get() == null) return;

        User user = application.getCurrentUser();
        boolean eligible = user != null && (!user.isPremium() || user.getPremiumUntil() != null);
        fragment.activityRef.get().inviteFriends(eligible);
    }
}
