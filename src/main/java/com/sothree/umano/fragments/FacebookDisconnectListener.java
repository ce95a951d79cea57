package com.sothree.umano.fragments;

import android.os.Bundle;
import android.view.View;

import com.sothree.umano.dialog.AlertDialog;
import com.sothree.umano.util.MixpanelTracker;

/**
 * Listens for submitting removing a connected Facebook service.
 */
class FacebookDisconnectListener implements View.OnClickListener {       
    /**
     * The fragment also serves as the loader callbacks below, so it must stay attached while this
     * listener is reachable.
     */
    final SettingsFragment fragment;
    final AlertDialog dialog;
    
    /**
     * Creates a Facebook disconnect dialog confirmation listener.
     * 
     * @param dialog The dialog window of this listener.
     */
    FacebookDisconnectListener(SettingsFragment fragment, AlertDialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }
    
    @Override
    public void onClick(View v) {
        MixpanelTracker.getInstance(fragment.getActivity())
                .track("settings.facebook.disconnect");
        
        // Restarting loader 1 discards any earlier run under that id, and the fragment receives
        // the callbacks for the new one.
        fragment.getLoaderManager().restartLoader(
                1, new Bundle(),
                fragment);
        
        dialog.dismiss();
    }
}
