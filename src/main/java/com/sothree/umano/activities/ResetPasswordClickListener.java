/*
 * Validates the email on the reset screen and starts its reset request as loader 1, with the
 * activity as callbacks.
 */
package com.sothree.umano.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.sothree.umano.util.InputValidator;
import com.sothree.umano.widgets.Toaster;

class ResetPasswordClickListener implements View.OnClickListener {
    final ResetPasswordActivity activity;

    ResetPasswordClickListener(ResetPasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        String emailError = InputValidator.validateEmail(activity.getEmail());

        // An empty string means the email passed. Otherwise the message is toasted and no request
        // starts.
        if (emailError.length() != 0) {
            Toaster.makeText(activity, emailError, Toast.LENGTH_SHORT).show();
            return;
        }

        // Perform the reset query
        Bundle args = new Bundle();
        activity.getSupportLoaderManager().restartLoader(1, args, activity);
    }
}
