/*
 * Closes the share dialog when dismiss is clicked; nothing is shared or recorded.
 */
package com.sothree.umano.dialog;

import android.view.View;

class ShareDismissListener implements View.OnClickListener {

    final ShareDialog dialog;

    ShareDismissListener(ShareDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
    }
}
