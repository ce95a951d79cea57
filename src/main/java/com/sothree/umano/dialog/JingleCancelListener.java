/*
 * On cancel, closes the jingle dialog and releases its sound pool, dropping any jingle that was
 * tapped but not saved.
 */
package com.sothree.umano.dialog;

import android.view.View;

class JingleCancelListener implements View.OnClickListener {

    final JingleSelectionDialog dialog;

    JingleCancelListener(JingleSelectionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
        dialog.soundPool.release();
    }
}
