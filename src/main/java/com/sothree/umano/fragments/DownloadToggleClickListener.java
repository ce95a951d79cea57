/*
 * Flips the playlist download setting from a dialog button. downloadEnabled is the state captured
 * when the listener was built, and the click stores its opposite, logs it, starts or cancels the
 * playlist sync to match, refreshes the download status and list, then closes the dialog.
 */
package com.sothree.umano.fragments;

import android.view.View;

import com.sothree.umano.UmanoApplication;
import com.sothree.umano.dialog.AlertDialog;
import com.sothree.umano.util.MixpanelTracker;

class DownloadToggleClickListener implements View.OnClickListener {
    final PlaylistFragment fragment;
    /**
     * State before the click; each step below acts on its negation.
     */
    final boolean downloadEnabled;
    final AlertDialog dialog;

    DownloadToggleClickListener(PlaylistFragment fragment,
                                boolean downloadEnabled,
                                AlertDialog dialog) {
        this.fragment = fragment;
        this.downloadEnabled = downloadEnabled;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        UmanoApplication app = (UmanoApplication) fragment.getActivity().getApplication();
        // save new download status
        app.setFlag("UmanoDownloadPlaylist", !downloadEnabled);
        // default to wifi only when enabling playlist download
        if (!downloadEnabled) {
            // Switching downloads on always resets wifi-only to true; switching off leaves that
            // flag unchanged.
            app.setFlag("UmanoDownloadPlaylistWifiOnly", true);
        }
        // notify mixpanel
        MixpanelTracker.getInstance(fragment.getActivity())
                .track("playlist.download", "on", !downloadEnabled ? "1" : "0");
        // trigger updates
        if (!downloadEnabled) {
            // For example, downloadEnabled false means downloads are being turned on, so the
            // current playlist is synced; otherwise any sync is cancelled.
            fragment.downloadManager.syncPlaylist(fragment.playlist);
        } else {
            fragment.downloadManager.cancelSync();
        }
        fragment.updateDownloadStatus();
        fragment.playlistAdapter.notifyDataSetChanged();
        // close dialog
        dialog.dismiss();
    }
}
