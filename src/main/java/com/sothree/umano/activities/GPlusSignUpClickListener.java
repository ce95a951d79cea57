/*
 * Starts a Google+ sign-up on tap. It records the tap, then asks the activity's content fragment
 * to sign in, passing a GPlusSignUpCallback that routes the result back to this listener's
 * activity.
 */
package com.sothree.umano.activities;

import android.view.View;

import com.sothree.umano.util.MixpanelTracker;

class GPlusSignUpClickListener implements View.OnClickListener {
    final SignUpActivity activity;

    GPlusSignUpClickListener(SignUpActivity signUpActivity) {
        this.activity = signUpActivity;
    }

    @Override
    public void onClick(View v) {
        MixpanelTracker.getInstance(this.activity).track("signup.gplus.tap");
        // Drop any existing connection before signing in again.
        if (this.activity.contentFragment.isConnected()) {
            this.activity.contentFragment.disconnect();
        }
        this.activity.contentFragment.signIn(null, 0, null, new GPlusSignUpCallback(this));
    }
}
