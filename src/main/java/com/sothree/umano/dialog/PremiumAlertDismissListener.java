/*
 * Closes the premium alert when its one button is clicked; nothing else is recorded or changed.
 */
package com.sothree.umano.dialog;

import android.view.View;

class PremiumAlertDismissListener implements View.OnClickListener {

    final PremiumAlertDialog dialog;

    PremiumAlertDismissListener(PremiumAlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
    }
}
