/*
 * Validates the sign-up fields and, when they all pass, starts the account-creation loader;
 * otherwise it shows the first validation message as a short toast.
 */
package com.sothree.umano.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.sothree.umano.util.InputValidator;
import com.sothree.umano.widgets.Toaster;

class CreateAccountClickListener implements View.OnClickListener {
    final CreateAccountActivity activity;

    CreateAccountClickListener(CreateAccountActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        String firstInvalid = InputValidator.firstValidationError(
                activity.getEmail(),
                activity.getName(),
                activity.getUsername(),
                activity.getPassword());

        // An empty string means no field failed. Restarting loader id 1 with an empty bundle
        // replaces any earlier attempt under that id, and the activity receives the loader
        // callbacks.
        if(firstInvalid.length() == 0) {
            activity.getSupportLoaderManager().restartLoader(1,
                    new Bundle(), activity);
        } else {
            Toaster.makeText(activity, firstInvalid, Toast.LENGTH_SHORT).show();
        }
    }
}
