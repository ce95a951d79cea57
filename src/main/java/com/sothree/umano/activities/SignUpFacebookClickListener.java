package com.sothree.umano.activities;

import android.view.View;

import com.sothree.umano.login.FacebookLoginHelper;
import com.sothree.umano.util.MixpanelTracker;

/**
 * Each tap makes a new Facebook helper and keeps it on the activity; SignUpFacebookLoginCallback gets
 * the outcome.
 */
class SignUpFacebookClickListener implements View.OnClickListener {
    final SignUpActivity activity;

    SignUpFacebookClickListener(SignUpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Log to Mixpanel
        MixpanelTracker.getInstance(activity).track("signup.facebook.tap");

        // Perform Facebook login
        activity.loginHandler = new FacebookLoginHelper(null);
        // The listener must be set before startLogin so no callback is missed.
        activity.loginHandler.setListener(new SignUpFacebookLoginCallback(this));
        activity.loginHandler.startLogin(activity, null);
    }
}
