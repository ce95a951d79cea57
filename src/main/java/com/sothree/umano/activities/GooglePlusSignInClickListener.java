/*
 * Starts Google+ sign-in through the activity's content fragment on each tap, with results going
 * to GooglePlusSignInCallback.
 */
package com.sothree.umano.activities;

import android.view.View;

import com.sothree.umano.util.MixpanelTracker;

class GooglePlusSignInClickListener implements View.OnClickListener {
    final SignInActivity activity;

    GooglePlusSignInClickListener(SignInActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Log to Mixpanel
        MixpanelTracker.getInstance(activity).track("login.existing.gplus.tap");

        // First sign out if already signed in
        if (activity.contentFragment.isConnected()){
            // An existing connection is dropped first, so signIn always starts from a disconnected
            // fragment.
            activity.contentFragment.disconnect();
        }

        // Now sign in again
        activity.contentFragment.signIn(null, 0, null,
                new GooglePlusSignInCallback(this));
    }
}
