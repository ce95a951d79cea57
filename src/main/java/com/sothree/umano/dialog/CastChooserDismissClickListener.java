/*
 * Holds the chooser dialog it was built with and dismisses that dialog on every click of its view.
 */
package com.sothree.umano.dialog;

import android.view.View;

class CastChooserDismissClickListener implements View.OnClickListener {

    /**
     * Set once by the constructor, so each click closes the same dialog.
     */
    final CastChooserDialog dialog;

    CastChooserDismissClickListener(CastChooserDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // Closes the chooser without selecting a route.
        dialog.dismiss();
    }
}
