/*
 * Handles the clear-all button of a confirmation dialog: it logs a tracking event, asks the
 * playlist fragment to clear the playlist, then closes the dialog.
 */
package com.sothree.umano.fragments;

import android.view.View;

import com.sothree.umano.dialog.AlertDialog;
import com.sothree.umano.util.MixpanelTracker;

class ClearAllClickListener implements View.OnClickListener {

    private final PlaylistFragment fragment;
    private final AlertDialog dialog;

    ClearAllClickListener(PlaylistFragment fragment, AlertDialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        MixpanelTracker.getInstance(fragment.getActivity()).track("playlist.clear.all");
        // Passes false, whereas the listened-clip listener makes the same call with true.
        fragment.clearPlaylist(false);
        dialog.dismiss();
    }
}
