/*
 * Records the forgot-password tap and opens ResetPasswordActivity for a result with request code
 * 0, sliding it in.
 */
package com.sothree.umano.activities;

import android.content.Intent;
import android.view.View;

import com.sothree.umano.R;
import com.sothree.umano.util.MixpanelTracker;

class ForgotPasswordClickListener implements View.OnClickListener {
    final SignInActivity activity;

    ForgotPasswordClickListener(SignInActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Log to Mixpanel
        MixpanelTracker.getInstance(activity).track("login.existing.forgot_password");

        // Show reset password intent
        Intent intent = new Intent().setClass(activity, ResetPasswordActivity.class);
        activity.startActivityForResult(intent, 0);
        // The slide must be set right after starting the activity to replace the default open
        // transition.
        activity.overridePendingTransition(R.anim.slideleft, R.anim.slideright);

    }
}
