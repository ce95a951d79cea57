/*
 * Records the clicked row's option as the pending limit: position 3 gives 40 and position 4 gives
 * -1, meaning no limit.
 */
package com.sothree.umano.dialog;

import android.view.View;
import android.widget.AdapterView;

class DownloadLimitItemClickListener implements AdapterView.OnItemClickListener {

    final DownloadLimitDialog dialog;

    DownloadLimitItemClickListener(DownloadLimitDialog downloadLimitDialog) {
        dialog = downloadLimitDialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        dialog.selectedLimit = DownloadLimitDialog.limitOptions.get(position);
    }
}
