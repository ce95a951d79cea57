package com.sothree.umano.dialog;

class CastDismissRunnable implements Runnable {

    final CastChooserDialog dialog;

    CastDismissRunnable(CastChooserDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        // Posted from onActiveChanged once no routes remain.
        dialog.dismiss();
    }
}
