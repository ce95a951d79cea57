/*
 * Receives the outcome of billing setup and the inventory query for PremiumFragment and writes it
 * into state that fragment shares: the loading flag, the pending purchase and a map from SKU to
 * its details. A failed query or an empty map shows a "premium not supported" status, while a
 * non-empty map redraws the fragment's view.
 */
package com.sothree.umano.fragments;

import com.sothree.umano.R;
import com.sothree.umano.billing.IabInventory;
import com.sothree.umano.billing.IabResult;
import com.sothree.umano.billing.Purchase;
import com.sothree.umano.billing.SetupListener;
import com.sothree.umano.billing.SkuDetails;

import java.util.HashMap;

class IabInventoryListener implements SetupListener {

    final PremiumFragment fragment;

    IabInventoryListener(PremiumFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSetupFinished(IabResult result, IabInventory inventory) {
        // Loading is cleared before any early return, so the fragment stops showing progress even
        // when the result is dropped.
        fragment.loading = false;

        // With no billing helper left on the fragment, the result is ignored.
        if (fragment.billingHelper == null) {

            return;
        }

        if (result.isFailure()) {

            if (fragment.activityRef != null && fragment.activityRef.get() != null) {
                fragment.activityRef.get().showStatus(fragment.getString(R.string.lbl_premium_not_supported));
            }

            fragment.updateView(fragment.getView());

            return;
        }

        // Each owned SKU overwrites this local, so the last owned SKU in skus order wins; with
        // purchases for skus[0] and skus[2], pendingPurchase ends up as the skus[2] purchase.
        Purchase pendingPurchase = null;
        fragment.pendingPurchase = null;
        // The map is rebuilt on every call and holds only SKUs for which the inventory returned
        // details, so one missing SKU does not block the rest.
        fragment.skuDetails = new HashMap<>();
        for (String skuEntry : fragment.skus) {
            if (inventory.getPurchase(skuEntry) != null)
                pendingPurchase = inventory.getPurchase(skuEntry);

            SkuDetails sku = inventory.getSkuDetails(skuEntry);
            if (sku != null) {
                fragment.skuDetails.put(skuEntry, sku);
            }
        }

        if (pendingPurchase != null) {
            fragment.pendingPurchase = pendingPurchase;
        }
        // When no SKU has details the view is not redrawn; only the status message is shown.
        if (fragment.skuDetails.size() > 0) {
            fragment.updateView(fragment.getView());
        } else {
            if (fragment.activityRef != null && fragment.activityRef.get() != null) {
                fragment.activityRef.get().showStatus(fragment.getString(R.string.lbl_premium_not_supported));
            }
        }
    }
}
