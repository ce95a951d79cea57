/*
 * Starts a Facebook login on each tap. A new helper is kept on the activity so the callback can
 * clear it when the login ends.
 */
package com.sothree.umano.activities;

import android.view.View;

import com.sothree.umano.login.FacebookLoginHelper;
import com.sothree.umano.util.MixpanelTracker;

class FacebookSignInClickListener implements View.OnClickListener {
    final SignInActivity activity;

    FacebookSignInClickListener(SignInActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Add to MixPanel
        MixpanelTracker.getInstance(activity).track("login.existing.facebook.tap");

        // Perform Facebook login
        activity.loginHandler = new FacebookLoginHelper(null);
        // FacebookSignInCallback reaches the activity through this listener's activity field.
        activity.loginHandler.setListener(new FacebookSignInCallback(this));
        activity.loginHandler.startLogin(activity, null);
    }
}
