/*
 * Restarts the purchase flow for the SKU of the fragment's pending purchase; the click does
 * nothing while no pending purchase is stored.
 */
package com.sothree.umano.fragments;

import android.view.View;

class RestorePurchaseClickListener implements View.OnClickListener {

    final PremiumFragment fragment;

    RestorePurchaseClickListener(PremiumFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (fragment.pendingPurchase != null) {
            fragment.startPurchase(fragment.pendingPurchase.getSku());
        }
    }
}
