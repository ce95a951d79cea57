/*
 * Follows a Facebook sign-up started from SignUpActivity. It shows a loading dialog when login
 * starts. When login finishes, it clears the activity's loginHandler and either launches home or
 * records a failure and schedules the dialog's dismissal.
 */
package com.sothree.umano.activities;

import com.sothree.umano.data.User;
import com.sothree.umano.login.FacebookLoginListener;
import com.sothree.umano.util.MixpanelTracker;

class SignUpFacebookLoginCallback implements FacebookLoginListener {
    final SignUpFacebookClickListener owner;

    SignUpFacebookLoginCallback(SignUpFacebookClickListener signUpFacebookClickListener) {
        this.owner = signUpFacebookClickListener;
    }

    @Override
    public void onLoginSucceeded(User user) {
        this.owner.activity.loginHandler = null;
        SignUpActivity.launchHome(this.owner.activity, user, "signup.facebook.success");
    }

    @Override
    public void onLoginStarted() {
        this.owner.activity.showLoadingDialog(0);
    }

    @Override
    public void onLoginFailed(String error) {
        MixpanelTracker.getInstance(this.owner.activity).track("signup.facebook.fail");
        this.owner.activity.loginHandler = null;
        // On failure the dialog is not closed at once; its dismissal is scheduled instead.
        this.owner.activity.scheduleLoadingDismiss();
    }
}
