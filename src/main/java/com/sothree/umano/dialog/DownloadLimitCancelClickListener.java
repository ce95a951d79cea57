/*
 * Closes the download limit dialog without saving, leaving the stored limit unchanged.
 */
package com.sothree.umano.dialog;

import android.view.View;

class DownloadLimitCancelClickListener implements View.OnClickListener {

    final DownloadLimitDialog dialog;

    DownloadLimitCancelClickListener(DownloadLimitDialog downloadLimitDialog) {
        dialog = downloadLimitDialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
    }
}
