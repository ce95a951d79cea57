/*
 * Receives the Google+ sign-in result started by GPlusSignUpClickListener. Success goes on to the
 * home screen, and failure records an event.
 */
package com.sothree.umano.activities;

import com.sothree.umano.data.User;
import com.sothree.umano.fragments.GPlusSignInCallback;
import com.sothree.umano.util.MixpanelTracker;

class GPlusSignUpCallback implements GPlusSignInCallback {
    final GPlusSignUpClickListener clickListener;

    GPlusSignUpCallback(GPlusSignUpClickListener gPlusSignUpClickListener) {
        this.clickListener = gPlusSignUpClickListener;
    }

    @Override
    public void onSignedIn(User user, com.google.android.gms.plus.a_2 accountData) {
        // Proceeds only with non-null account data whose e() returns true and a user with a Gaia
        // id; any other sign-in does nothing.
        if (accountData != null && accountData.e() && user.getGaiaId() != null) {
            SignUpActivity.launchHome(this.clickListener.activity, user, "signup.gplus.success");
        }
    }

    @Override
    public void onSignInFailed() {
        MixpanelTracker.getInstance(this.clickListener.activity).track("signup.gplus.fail");
    }
}
