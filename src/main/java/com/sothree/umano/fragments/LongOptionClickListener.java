/*
 * Buys skus[2] from the dialog's middle button, then closes the dialog;
 * SubscriptionLengthClickListener attaches this listener only when there are more than two
 * options.
 */
package com.sothree.umano.fragments;

import android.view.View;

import com.sothree.umano.dialog.AlertDialog;

class LongOptionClickListener implements View.OnClickListener {

    final SubscriptionLengthClickListener parent;
    final AlertDialog dialog;

    LongOptionClickListener(SubscriptionLengthClickListener parent, AlertDialog dialog) {
        this.parent = parent;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // Requires skus to hold at least three entries.
        this.parent.fragment.startPurchase(this.parent.fragment.skus[2]);
        dialog.dismiss();
    }
}
