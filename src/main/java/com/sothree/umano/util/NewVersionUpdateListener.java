/*
 * OK handler of the new-version dialog: it opens the store through AppRater.openPlayStore, then
 * closes the dialog; it stores nothing, so the notice returns after the next 48-hour gap.
 */
package com.sothree.umano.util;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.sothree.umano.dialog.AlertDialog;

final class NewVersionUpdateListener implements View.OnClickListener {
    final FragmentActivity activity;
    final AlertDialog updateDialog;

    NewVersionUpdateListener(FragmentActivity activity, AlertDialog updateDialog) {
        this.activity = activity;
        this.updateDialog = updateDialog;
    }

    @Override
    public void onClick(View v) {
        AppRater.openPlayStore(activity);
        updateDialog.dismiss();
    }
}
