package com.sothree.umano.activities;

import android.content.Intent;
import android.view.View;

/**
 * Lets the user pick the profile image. The picked image comes back to
 * EditProfileActivity.onActivityResult under request code 123.
 */
class ImageClickListener implements View.OnClickListener {
    final EditProfileActivity activity;

    ImageClickListener(EditProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        // The chooser keeps a device without a picker from failing the tap.
        activity.startActivityForResult(Intent.createChooser(intent, null), 123);
    }
}
