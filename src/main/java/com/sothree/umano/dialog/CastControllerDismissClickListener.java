/*
 * Closes the cast controller dialog when its dismiss button is clicked, with no other action.
 */
package com.sothree.umano.dialog;

import android.view.View;

class CastControllerDismissClickListener implements View.OnClickListener {

    final CastControllerDialog dialog;

    CastControllerDismissClickListener(CastControllerDialog castControllerDialog) {
        dialog = castControllerDialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
    }
}
