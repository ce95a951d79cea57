/*
 * Buys skus[0] from the dialog's cancel button, then closes the dialog;
 * SubscriptionLengthClickListener attaches this listener only when there are more than one option.
 */
package com.sothree.umano.fragments;

import android.view.View;

import com.sothree.umano.dialog.AlertDialog;

class ShortOptionClickListener implements View.OnClickListener {

    final SubscriptionLengthClickListener parent;
    final AlertDialog dialog;

    ShortOptionClickListener(SubscriptionLengthClickListener parent, AlertDialog dialog) {
        this.parent = parent;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        this.parent.fragment.startPurchase(this.parent.fragment.skus[0]);
        dialog.dismiss();
    }
}
