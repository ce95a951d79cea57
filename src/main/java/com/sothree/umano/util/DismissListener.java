/*
 * Click handler that only closes the dialog it holds; AppRater sets it as the new-version dialog's
 * cancel action, so nothing is stored.
 */
package com.sothree.umano.util;

import android.view.View;

import com.sothree.umano.dialog.AlertDialog;

final class DismissListener implements View.OnClickListener {
    final AlertDialog updateDialog;

    DismissListener(AlertDialog updateDialog) {
        this.updateDialog = updateDialog;
    }

    @Override
    public void onClick(View v) {
        updateDialog.dismiss();
    }
}
