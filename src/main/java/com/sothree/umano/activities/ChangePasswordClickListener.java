/*
 * Handles the change-password button. It checks that both password fields match, then either shows
 * the validator's message as a short toast or restarts loader 1 with the activity as its
 * callbacks.
 */
package com.sothree.umano.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.sothree.umano.util.InputValidator;
import com.sothree.umano.widgets.Toaster;

class ChangePasswordClickListener implements View.OnClickListener {
    final ChangePasswordActivity owner;

    ChangePasswordClickListener(ChangePasswordActivity changePasswordActivity) {
        this.owner = changePasswordActivity;
    }

    @Override
    public void onClick(View v) {
        String message = InputValidator.validatePasswordMatch(this.owner.getPassword(), this.owner.getRepeatPassword());
        // An empty message means the passwords passed validation.
        if (message.length() != 0) {
            Toaster.makeText(this.owner, message, Toast.LENGTH_SHORT).show();
            return;
        }
        this.owner.getSupportLoaderManager().restartLoader(1, new Bundle(), this.owner);
    }
}
