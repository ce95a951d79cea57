/*
 * Closes the referral code dialog without calling the callback, so nothing typed is reported.
 */
package com.sothree.umano.dialog;

import android.view.View;

class ReferralCodeCancelListener implements View.OnClickListener {

    final ReferralCodeDialog dialog;

    ReferralCodeCancelListener(ReferralCodeDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
    }
}
