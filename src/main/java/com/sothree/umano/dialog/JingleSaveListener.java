/*
 * On save, stores the pending jingle in the application, closes the dialog and releases its sound
 * pool, then forwards the click to the caller's listener if one was given.
 */
package com.sothree.umano.dialog;

import android.view.View;

import com.sothree.umano.UmanoApplication;

class JingleSaveListener implements View.OnClickListener {

    final JingleSelectionDialog dialog;
    final UmanoApplication app;
    final View.OnClickListener listener;

    JingleSaveListener(JingleSelectionDialog dialog, UmanoApplication app, View.OnClickListener listener) {
        this.dialog = dialog;
        this.app = app;
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        // If no row was tapped, this saves the jingle that was already stored.
        app.setJingle(dialog.selectedJingle);
        dialog.dismiss();
        dialog.soundPool.release();

        if (listener != null) {
            listener.onClick(view);
        }
    }
}
