package com.sothree.umano.dialog;

import android.view.View;

/**
 * Closes the cast dialog and leaves the cast connection as it is.
 */
class CastDismissClickListener2 implements View.OnClickListener {

    final CastControllerDialog dialog;

    CastDismissClickListener2(CastControllerDialog castControllerDialog) {
        dialog = castControllerDialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
    }
}
