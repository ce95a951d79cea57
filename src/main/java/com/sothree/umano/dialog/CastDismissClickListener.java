package com.sothree.umano.dialog;

import android.view.View;

class CastDismissClickListener implements View.OnClickListener {

    final CastChooserDialog dialog;

    CastDismissClickListener(CastChooserDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // Closes the chooser without selecting a route.
        dialog.dismiss();
    }
}
