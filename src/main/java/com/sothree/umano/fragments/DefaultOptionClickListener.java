/*
 * Buys a subscription when the subscription-length dialog's OK button is pressed, then closes that
 * dialog.
 */
package com.sothree.umano.fragments;

import android.view.View;

import com.sothree.umano.dialog.AlertDialog;

class DefaultOptionClickListener implements View.OnClickListener {

    final SubscriptionLengthClickListener parent;
    final AlertDialog dialog;

    DefaultOptionClickListener(SubscriptionLengthClickListener parent, AlertDialog dialog) {
        this.parent = parent;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // The OK label was options[1] when there are two or more options, so skus[1] is bought;
        // with a single option it was options[0], so skus[0] is bought.
        if (parent.options.length > 1) {
            parent.fragment.startPurchase(parent.fragment.skus[1]);
        } else {
            parent.fragment.startPurchase(parent.fragment.skus[0]);
        }
        dialog.dismiss();
    }
}
