/*
 * Saves the pending limit to the application, closes the dialog, then calls the caller's handler
 * if one was given.
 */
package com.sothree.umano.dialog;

import android.view.View;

import com.sothree.umano.UmanoApplication;

class DownloadLimitSaveClickListener implements View.OnClickListener {

    final DownloadLimitDialog dialog;
    final UmanoApplication app;
    final View.OnClickListener listener;

    DownloadLimitSaveClickListener(DownloadLimitDialog downloadLimitDialog, UmanoApplication app, View.OnClickListener listener) {
        dialog = downloadLimitDialog;
        this.app = app;
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        // Set download limit
        app.setNumClipsDownload(dialog.selectedLimit);

        // The handler runs after the dialog is dismissed and gets the save button's view.
        dialog.dismiss();

        // A null handler is allowed and skipped.
        if(listener != null) {
            listener.onClick(view);
        }
    }
}
