/*
 * Attached to the whole sign-up header view. A tap opens sign-up with source "profile" if the
 * activity reference is live, and is ignored otherwise.
 */
package com.sothree.umano.fragments;

import android.view.View;

class SignupClickListener implements View.OnClickListener {

    final NotificationsFragment fragment;

    SignupClickListener(NotificationsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (fragment.activityRef == null || fragment.activityRef.get() == null) return;
        fragment.activityRef.get().showSignUp("profile");
    }
}
