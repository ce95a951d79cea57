/*
 * Receives Facebook login events for the sign-in screen. A start shows the loading dialog, a
 * success returns the user through finishWithUser, and a failure records the event and schedules
 * the dialog's dismissal.
 */
package com.sothree.umano.activities;

import com.sothree.umano.data.User;
import com.sothree.umano.login.FacebookLoginListener;
import com.sothree.umano.util.MixpanelTracker;

class FacebookSignInCallback implements FacebookLoginListener {
    final FacebookSignInClickListener owner;

    FacebookSignInCallback(FacebookSignInClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onLoginSucceeded(User user)
    {
        // Reset the login handler at the end of login
        owner.activity.loginHandler = null;

        // The handler is cleared first on both success and failure, so the next tap builds a new
        // one. A null user still ends in the failed-login toast.
        owner.activity.finishWithUser("EmailLoginActivity", user, "signup.facebook.success");
    }

    @Override
    public void onLoginStarted()
    {
        owner.activity.showLoadingDialog(0);
    }

    @Override
    public void onLoginFailed(String errorMessage)
    {
        MixpanelTracker.getInstance(owner.activity).track("signup.facebook.fail");

        // Reset the login handler at the end of login
        owner.activity.loginHandler = null;

        owner.activity.scheduleLoadingDismiss();
    }
}
