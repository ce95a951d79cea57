package com.sothree.umano.fragments;

import android.view.View;

import com.sothree.umano.activities.BaseActivity;
import com.sothree.umano.dialog.AlertDialog;
import com.sothree.umano.util.MixpanelTracker;

/**
 * Listens for submitting removing a connected Google+ service.
 */
class GplusDisconnectListener implements View.OnClickListener {       
    final SettingsFragment fragment;
    final AlertDialog dialog;
    
    /**
     * Creates a Google+ disconnect dialog confirmation listener.
     * 
     * @param dialog The dialog window of this listener.
     */
    GplusDisconnectListener(SettingsFragment fragment, AlertDialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }
    
    @Override
    public void onClick(View v) {
        MixpanelTracker.getInstance(fragment.getActivity())
                .track("settings.gplus.disconnect");
        
        // Tracking happens before this check, so the event is logged even when the activity is
        // gone and nothing else runs.
        if (fragment.getActivity() == null ||
                (!(fragment.getActivity() instanceof BaseActivity))) {
            return;
        }
        
        // A connected Google+ client handles the request first; the loader
        // is restarted from its callback
        ContentFragment client = 
                ((BaseActivity)fragment.getActivity()).getContentFragment();
        
        // Refreshing is shown only on the revoke path, because that path waits for
        // GplusDisconnectCallback before restarting loader 2.
        if (client != null && client.isConnected()) {   
            fragment.showRefreshing();
            client.revokeAccess(new GplusDisconnectCallback(this, client));
        } else {
            // No connected client, restart the loader directly
            fragment.getLoaderManager().restartLoader(
                    2, null, fragment);
        }
        
        // The dialog closes in both branches right away, without waiting for revokeAccess to call
        // back.
        dialog.dismiss();
    }
}
