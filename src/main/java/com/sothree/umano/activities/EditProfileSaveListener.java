/*
 * Validates the edited profile fields and, if they pass, hands them to the activity's loader to
 * save. Checks run in a fixed order, name, username, email, then website, and the first failure
 * shows its message as a short toast and stops the save. The description is passed through
 * unchecked, and the picked image, if any, goes along as a URI string.
 */
package com.sothree.umano.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.sothree.umano.R;
import com.sothree.umano.util.InputValidator;
import com.sothree.umano.util.MixpanelTracker;
import com.sothree.umano.widgets.Toaster;

class EditProfileSaveListener implements View.OnClickListener {
    final EditProfileActivity activity;
    final EditText nameField;
    final EditText usernameField;
    final EditText emailField;
    final EditText websiteField;
    final EditText descriptionField;

    EditProfileSaveListener(EditProfileActivity activity, EditText nameField,
                            EditText usernameField, EditText emailField, EditText websiteField,
                            EditText descriptionField) {
        this.activity = activity;
        this.nameField = nameField;
        this.usernameField = usernameField;
        this.emailField = emailField;
        this.websiteField = websiteField;
        this.descriptionField = descriptionField;
    }

    @Override
    public void onClick(View v) {
        // Tracked on every click before any validation, so attempts that fail validation are
        // counted too.
        MixpanelTracker.getInstance(activity).track("channel.edit.update");

        String name = nameField.getText().toString();
        String username = usernameField.getText().toString();
        String email = emailField.getText().toString();
        String website = websiteField.getText().toString();
        String description = descriptionField.getText().toString();

        String error = InputValidator.validateName(name);
        if(error.length() != 0) {
            Toaster.makeText(activity, error, Toast.LENGTH_SHORT).show();
            return;
        }


        error = InputValidator.validateUsername(username);
        if(error.length() != 0) {
            Toaster.makeText(activity, error, Toast.LENGTH_SHORT).show();
            return;
        }

        error = InputValidator.validateEmail(email);
        if(error.length() != 0) {
            Toaster.makeText(activity, error, Toast.LENGTH_SHORT).show();
            return;
        }

        // The website is optional: an empty value skips the URL pattern, while any other value
        // must match it, so "not a url" is rejected but an empty field is saved as empty.
        if (!TextUtils.isEmpty(website)
                && !Patterns.WEB_URL.matcher(website).matches()) {
            Toaster.makeText(activity, activity.getString(R.string.toast_invalid_website),
                    Toast.LENGTH_SHORT).show();
            return;
        }


        Bundle extras = new Bundle();
        extras.putString("EXTRA_NAME", name);
        extras.putString("EXTRA_USERNAME", username);
        extras.putString("EXTRA_EMAIL", email);
        extras.putString("EXTRA_WEBSITE", website);
        extras.putString("EXTRA_DESCRIPTION", description);

        // The image key is left out of the bundle entirely when no image was picked.
        if(activity.imageUri != null)
            extras.putString("EXTRA_IMAGE_URI", activity.imageUri.toString());

        // Restarting loader id 1 drops any save still running under that id and starts a new one
        // with these extras; the activity receives the loader callbacks.
        activity.getSupportLoaderManager().restartLoader(1,
                extras, activity);
    }
}
