package com.sothree.umano.dialog;

/**
 * Closes the dialog when run. It is posted from onDisconnected.
 */
class CastDismissRunnable2 implements Runnable {

    final CastControllerDialog dialog;

    CastDismissRunnable2(CastControllerDialog castControllerDialog) {
        dialog = castControllerDialog;
    }

    @Override
    public void run() {
        dialog.dismiss();
    }
}
