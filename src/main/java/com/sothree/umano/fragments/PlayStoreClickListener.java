package com.sothree.umano.fragments;

import android.view.View;

import com.sothree.umano.dialog.AlertDialog;
import com.sothree.umano.util.AppRater;

/**
 * Closes the billing error dialog and opens the app in the store, where Google Play can be brought
 * up to date.
 */
class PlayStoreClickListener implements View.OnClickListener {

    final PremiumPurchaseStatusListener listener;
    final AlertDialog dialog;

    PlayStoreClickListener(PremiumPurchaseStatusListener listener, AlertDialog dialog) {
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        // A detached fragment has no activity to start the store from.
        if (listener.fragment.getActivity() != null) {
            AppRater.openPlayStore(listener.fragment.getActivity());
        }
    }
}
