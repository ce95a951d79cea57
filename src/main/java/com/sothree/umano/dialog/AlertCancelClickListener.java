/*
 * Default cancel handler that AlertDialog attaches when a cancel label is given; it only closes
 * the dialog.
 */
package com.sothree.umano.dialog;

import android.view.View;

class AlertCancelClickListener implements View.OnClickListener {

    final AlertDialog dialog;

    AlertCancelClickListener(AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
