/*
 * Deferred close of the cast chooser, posted through a Handler once no routes remain.
 */
package com.sothree.umano.dialog;

class CastChooserDismissRunnable implements Runnable {

    final CastChooserDialog dialog;

    CastChooserDismissRunnable(CastChooserDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        dialog.dismiss();
    }
}
