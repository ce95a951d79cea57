/*
 * Handles the end of a purchase flow started from PremiumFragment. A failure is tracked as either
 * a cancel or a failure, may show a server error, and redraws the view. A success for the SKU the
 * fragment is waiting on clears that pending SKU, stores the purchase and checks it with
 * isValidPurchase.
 */
package com.sothree.umano.fragments;

import android.util.Log;

import com.sothree.umano.R;
import com.sothree.umano.AppEnvironment;
import com.sothree.umano.billing.IabResult;
import com.sothree.umano.billing.Purchase;
import com.sothree.umano.billing.PurchaseListener;
import com.sothree.umano.util.MixpanelTracker;

class IabPurchaseListener implements PurchaseListener {

    private static final String TAG = "PremiumFragment";

    final PremiumFragment fragment;

    IabPurchaseListener(PremiumFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPurchaseFinished(IabResult result, Purchase info) {
        // Result and SKU are logged only in developer mode.
        if (AppEnvironment.isDevModeEnabled()) {
            Log.d(TAG, "onIabPurchaseFinished: "+result.isFailure()+" "+result.getResponse());
            Log.d(TAG, "Got purchase: "+(info!=null?info.getSku():"null"));
        }

        // With no billing helper left on the fragment, the result is ignored.
        if (fragment.billingHelper == null) {

            return;
        }

        if (result.isFailure()) {
            // -1005: the user cancelled the purchase
            if (result.getResponse() != -1005) {
                MixpanelTracker.getInstance(fragment.getActivity()).track("premium.purchase.failure");
                if (fragment.activityRef != null && fragment.activityRef.get() != null) {
                    fragment.activityRef.get().showStatus(fragment.getString(R.string.error_server_error));
                }
            } else {
                MixpanelTracker.getInstance(fragment.getActivity()).track("premium.purchase.cancel");
            }

            // The view is redrawn after every failure, cancels included.
            fragment.updateView(fragment.getView());

            return;
        }

        // A null purchase, or one whose SKU differs from pendingSku, is ignored and leaves
        // pendingSku as it was.
        if (info != null && info.getSku().equals(fragment.pendingSku)) {
            fragment.pendingSku = null;
            fragment.pendingPurchase= info;

            // The purchase stays stored as pendingPurchase even when validation rejects it; only a
            // failure event is tracked.
            if (!fragment.isValidPurchase(info)) {
                MixpanelTracker.getInstance(fragment.getActivity()).track("premium.purchase.failure");
            }
        }
    }
}
