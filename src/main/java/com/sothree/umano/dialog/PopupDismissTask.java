/*
 * Delayed auto-close for TimedPopupWindow; it does nothing if a manual dismiss cancelled it or if
 * the popup is already hidden.
 */
package com.sothree.umano.dialog;

import com.sothree.umano.util.CancelableRunnable;

class PopupDismissTask extends CancelableRunnable {

    final TimedPopupWindow popup;

    PopupDismissTask(TimedPopupWindow popup) {
        this.popup = popup;
    }

    @Override
    public void run() {
        if (!isCancelled() && popup.isShowing()) {
            popup.dismiss();
        }
    }
}
