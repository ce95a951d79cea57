/*
 * Handles the disconnect button: logs an analytics event, asks the cast manager to disconnect,
 * then closes the dialog.
 */
package com.sothree.umano.dialog;

import android.view.View;

import com.sothree.umano.util.MixpanelTracker;

class CastDisconnectClickListener implements View.OnClickListener {

    final CastControllerDialog dialog;

    CastDisconnectClickListener(CastControllerDialog castControllerDialog) {
        dialog = castControllerDialog;
    }

    @Override
    public void onClick(View view) {
        // With no cast manager the click does nothing and the dialog stays open.
        if(dialog.castManager != null) {
            MixpanelTracker.getInstance(dialog.getContext()).track("cast.dialog.control.disconnect");
            dialog.castManager.disconnect();
            dialog.dismiss();
        }
    }
}
