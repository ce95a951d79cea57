/*
 * Receives Google+ sign-in results for the sign-in screen and returns the user through
 * finishWithUser. A failure is only recorded for analytics.
 */
package com.sothree.umano.activities;

import com.sothree.umano.data.User;
import com.sothree.umano.fragments.GPlusSignInCallback;
import com.sothree.umano.util.MixpanelTracker;

class GooglePlusSignInCallback implements GPlusSignInCallback {
    final GooglePlusSignInClickListener owner;

    GooglePlusSignInCallback(GooglePlusSignInClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onSignedIn(User user, com.google.android.gms.plus.a_2 googlePlusHelper)
    {
        // Check whether the third party login was successful
        if (googlePlusHelper == null || !googlePlusHelper.e()
                || user.getGaiaId() == null) {
            // Any failed check returns quietly: no toast is shown and the screen stays open.
            return;
        }

        owner.activity.finishWithUser("EmailLoginActivity", user, "signup.gplus.success");
    }

    @Override
    public void onSignInFailed()
    {
        MixpanelTracker.getInstance(owner.activity).track("signup.gplus.fail");
    }
}
