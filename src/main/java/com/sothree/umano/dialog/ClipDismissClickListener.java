/*
 * Closes the clip dialog when its dismiss button is clicked.
 */
package com.sothree.umano.dialog;

import android.view.View;

class ClipDismissClickListener implements View.OnClickListener {

    final ClipDialog dialog;

    ClipDismissClickListener(ClipDialog clipDialog) {
        dialog = clipDialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
    }
}
