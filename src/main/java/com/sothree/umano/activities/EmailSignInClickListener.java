/*
 * Handles the email sign-in tap. It records the tap, validates the typed email and password, and
 * on success starts the login loader on the activity.
 */
package com.sothree.umano.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.sothree.umano.util.InputValidator;
import com.sothree.umano.util.MixpanelTracker;
import com.sothree.umano.widgets.Toaster;

class EmailSignInClickListener implements View.OnClickListener {
    final SignInActivity activity;

    EmailSignInClickListener(SignInActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Add to Mixpanel
        MixpanelTracker.getInstance(activity).track("login.existing.email.tap");

        String signInError = InputValidator.validateEmailOrPassword(activity.getEmail(), activity.getPassword());

        // The validator signals success with an empty string. Any other text is shown as a toast
        // and stops the login.
        if (signInError.length() != 0) {
            Toaster.makeText(activity, signInError, Toast.LENGTH_SHORT).show();
            return;
        }

        // Perform the login
        Bundle args = new Bundle();
        // restartLoader drops any earlier loader with id 1, so repeated taps start a fresh login.
        // The args bundle is empty.
        activity.getSupportLoaderManager().restartLoader(1, args, activity);
    }
}
