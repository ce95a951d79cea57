package com.sothree.umano.activities;

import android.content.Intent;
import android.view.View;

/**
 * Lets the user pick the avatar image. The picked image comes back to CreateAccountActivity.onActivityResult
 * under request code 1.
 */
class AvatarClickListener implements View.OnClickListener {
    final CreateAccountActivity activity;

    AvatarClickListener(CreateAccountActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        // The chooser keeps a device without a picker from failing the tap.
        activity.startActivityForResult(Intent.createChooser(intent, null), 1);
    }
}
