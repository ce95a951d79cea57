package com.sothree.umano.activities;

import android.content.DialogInterface;

/**
 * Cancelling the loading dialog destroys the pending loader; dismiss does nothing.
 */
class LoadingDialogCancelListener implements DialogInterface {

    final BaseActivity activity;

    LoadingDialogCancelListener(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void dismiss() {

    }

    @Override
    public void cancel() {
        activity.clearLoader();
    }
}
