/*
 * On cancel, calls the activity's clearLoader, which destroys the pending loader and resets the
 * shared id to 0 so the next showLoadingDialog creates a new dialog.
 */
package com.sothree.umano.activities;

import android.content.DialogInterface;

/**
 * Cancelling the loading dialog destroys the pending loader.
 */
class LoadingDialogCancelListener implements DialogInterface.OnCancelListener {

    final BaseActivity activity;

    LoadingDialogCancelListener(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.clearLoader();
    }
}
