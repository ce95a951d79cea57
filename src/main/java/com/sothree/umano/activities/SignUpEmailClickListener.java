/*
 * Records the tap and opens CreateAccountActivity for a result, sliding it in.
 */
package com.sothree.umano.activities;

import android.content.Intent;
import android.view.View;

import com.sothree.umano.R;
import com.sothree.umano.util.MixpanelTracker;

class SignUpEmailClickListener implements View.OnClickListener {
    final SignUpActivity activity;

    SignUpEmailClickListener(SignUpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Add to Mixpanel
        MixpanelTracker.getInstance(activity).track("signup.email.tap");

        // Show signup form
        Intent intent = new Intent(activity, CreateAccountActivity.class);
        // Request code 1005 is the same one SignUpLoginClickListener uses, so the sign-up screen
        // gets both results under one code.
        activity.startActivityForResult(intent, 1005);

        // Animations
        activity.overridePendingTransition(R.anim.slideleft, R.anim.slideright);
    }
}
