/*
 * Opens the host activity's sign-up screen with source "profile" when the sign-up button is
 * tapped. Without a live activity reference, the tap is ignored.
 */
package com.sothree.umano.fragments;

import android.view.View;

class SignupButtonClickListener implements View.OnClickListener {

    final NotificationsFragment fragment;

    SignupButtonClickListener(NotificationsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (fragment.activityRef == null || fragment.activityRef.get() == null) return;
        fragment.activityRef.get().showSignUp("profile");
    }
}
