/*
 * Closes the alert dialog it was built with when its button is clicked, and does nothing else.
 */
package com.sothree.umano.fragments;

import android.view.View;

import com.sothree.umano.dialog.AlertDialog;

class DismissClickListener implements View.OnClickListener {

    final PremiumFragment fragment;
    final AlertDialog dialog;

    DismissClickListener(PremiumFragment fragment, AlertDialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
