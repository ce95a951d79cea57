/*
 * Runs on clip dialog dismiss: detaches the dialog from its detail view and clip, then passes the
 * dismiss on to the caller's listener, if one was given.
 */
package com.sothree.umano.dialog;

import android.content.DialogInterface;

class ClipDismissListener implements DialogInterface.OnDismissListener {

    final ClipDialog clipDialog;
    final DialogInterface.OnDismissListener listener;

    ClipDismissListener(ClipDialog clipDialog, DialogInterface.OnDismissListener listener) {
        this.clipDialog = clipDialog;
        this.listener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // detailView and clip are null when the dialog closed for want of a clip, so each step is
        // guarded.
        if(clipDialog.detailView != null) {
            clipDialog.detailView.setClipDetailCallbacks(null);
            clipDialog.detailView.setActivity(null);
        }

        if(clipDialog.clip != null) {
            clipDialog.clip.removeListener(clipDialog);
        }

        if(listener != null) {
            // The caller receives the clip dialog itself rather than the interface passed in.
            listener.onDismiss(clipDialog);
        }
    }
}
