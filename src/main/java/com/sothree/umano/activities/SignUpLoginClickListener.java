/*
 * Records the tap and opens SignInActivity for a result with a slide-in transition. It uses
 * request code 1005, the same code as the email sign-up path.
 */
package com.sothree.umano.activities;

import android.content.Intent;
import android.view.View;

import com.sothree.umano.R;
import com.sothree.umano.util.MixpanelTracker;

class SignUpLoginClickListener implements View.OnClickListener {
    final SignUpActivity activity;

    SignUpLoginClickListener(SignUpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Add to MixPanel
        MixpanelTracker.getInstance(activity).track("signup.login.tap");

        // Show login form
        Intent intent = new Intent(activity, SignInActivity.class);
        activity.startActivityForResult(intent, 1005);

        // Animations
        activity.overridePendingTransition(R.anim.slideleft, R.anim.slideright);

    }
}
