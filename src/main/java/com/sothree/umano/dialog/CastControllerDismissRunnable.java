/*
 * Dismisses the cast controller dialog when run; onDisconnected posts it to a Handler.
 */
package com.sothree.umano.dialog;

class CastControllerDismissRunnable implements Runnable {

    final CastControllerDialog dialog;

    CastControllerDismissRunnable(CastControllerDialog castControllerDialog) {
        dialog = castControllerDialog;
    }

    @Override
    public void run() {
        dialog.dismiss();
    }
}
