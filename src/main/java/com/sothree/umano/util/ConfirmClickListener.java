/*
 * Dialog confirm handler: it opens the store listing through AppRater.openPlayStore for the given
 * activity, then dismisses the dialog it was built with.
 */
package com.sothree.umano.util;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.sothree.umano.dialog.AlertDialog;

final class ConfirmClickListener implements View.OnClickListener {

    final FragmentActivity activity;
    final AlertDialog dialog;

    ConfirmClickListener(FragmentActivity a, AlertDialog d) {
        activity = a;
        dialog = d;
    }

    @Override
    public void onClick(View v) {
        // open the play store
        AppRater.openPlayStore(activity);
        dialog.dismiss();
    }
}
