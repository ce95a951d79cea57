/*
 * Receives the result of billing setup for PremiumFragment. On failure it logs an event, shows an
 * error dialog whose OK button leads to the store, stops loading and redraws the view. On success
 * it starts an inventory query for the fragment's SKUs and hands the result to the fragment's
 * setup listener.
 */
package com.sothree.umano.fragments;

import com.sothree.umano.R;
import com.sothree.umano.billing.IabResult;
import com.sothree.umano.billing.IabResultListener;
import com.sothree.umano.dialog.AlertDialog;
import com.sothree.umano.util.MixpanelTracker;

class PremiumPurchaseStatusListener implements IabResultListener {

    final PremiumFragment fragment;

    PremiumPurchaseStatusListener(PremiumFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResult(IabResult result) {
        // Setup counts as failed when the result is not a success or when the helper reports setup
        // as not done; both cases take this branch.
        if (!result.isSuccess() || !fragment.billingHelper.isSetupDone()) {
            MixpanelTracker.getInstance(fragment.getActivity()).track("premium.fail");

            final AlertDialog dialog = new AlertDialog(fragment.getActivity(),
                    fragment.getResources().getString(R.string.lbl_premium_iab_error_dialog_title),
                    fragment.getResources().getString(R.string.lbl_premium_iab_error_dialog_text),
                    null,
                    fragment.getResources().getString(R.string.lbl_premium_go_playstore));

            // PlayStoreClickListener receives both this listener and the dialog.
            dialog.setOkListener(new PlayStoreClickListener(this, dialog));

            dialog.show();
            fragment.loading = false;
            fragment.updateView(fragment.getView());
        } else {
            // The loading flag is not cleared on this path, unlike in the failure branch.
            fragment.billingHelper.queryInventoryAsync(true, fragment.skus, fragment.setupListener);
        }
    }
}
