/*
 * Receives playlist sync status broadcasts and relays them to the DataManager it was built with.
 * Each intent carries a PlaylistConfig as JSON and an integer status: 0 started, 1 done without
 * changes, 2 done with changes, 3 failed. Status 1 notifies playlist listeners at once. Status 2
 * first reloads the in-memory playlist through executeLoadTask, and PlaylistSyncCallback notifies
 * the listeners when the load finishes. Status 3 reports failure, optionally with a toast.
 */
package com.sothree.umano.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import com.sothree.umano.AppEnvironment;
import com.sothree.umano.data.Playlist.PlaylistConfig;

/** A {@link BroadcastReceiver} that listens for playlist sync status updates */
class PlaylistSyncReceiver extends BroadcastReceiver {

    final DataManager dataManager;

    PlaylistSyncReceiver(DataManager dataManager) {
        this.dataManager = dataManager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AppEnvironment.isDevModeEnabled()) {
            Log.i("DataManager", "Received broadcast to PlaylistSyncBroadcastReceiver.");
        }
        if (intent == null) {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.e("DataManager", "Intent is null, exiting...");
            }
            return;
        }
        String pConfigString =
                intent.getStringExtra("com.sothree.umano.data.DataManager.playlist_config");
        if (pConfigString == null && AppEnvironment.isDevModeEnabled()) {
            Log.e("DataManager", "PlaylistConfig String was not provided in the intent.");
        }
        // Stays null when the extra is missing or its JSON fails to parse; the success branch
        // checks for this, while the failure branch passes null on.
        PlaylistConfig pConfig = null;
        if (pConfigString != null) {
            try {
                pConfig = PlaylistConfig.fromJson(new JSONObject(pConfigString));
            } catch (JSONException e) {
                if (AppEnvironment.isDevModeEnabled()) {
                    Log.e("DataManager", "Failed to parse pConfigString: " +
                            pConfigString + ", with error: " + e);
                }
            }
        }
        if (pConfig == null && AppEnvironment.isDevModeEnabled()) {
            Log.e("DataManager", "Could not retrieve PlaylistConfig in receiver.");
        }
        // A missing status reads as -1 and reaches the default branch, which only logs.
        int syncStatus = intent.getIntExtra("com.sothree.umano.data.DataManager.sync_status", -1);

        switch (syncStatus) {
            // sync started
            case 0:
                if (AppEnvironment.isDevModeEnabled()) {
                    Log.d("DataManager", "STARTING to sync playlist: " + pConfigString);
                }
                break;
            // sync completed without (1) or with (2) an update
            case 1:
            case 2:
                // A success status needs the config to find the playlist, so without it nothing is
                // notified.
                if (pConfig == null) {
                    if (AppEnvironment.isDevModeEnabled()) {
                        Log.e("DataManager",
                                "Received a sync status of success, however, no PlaylistConfig was " +
                                        "provided.");
                    }
                    break;
                }
                // Only playlists the DataManager already holds are refreshed; an unknown one is
                // logged even outside dev mode and no listener is told.
                Playlist playlist = dataManager.getPlaylist(pConfig);
                if (playlist == null) {
                    Log.e("DataManager",
                            "Failed to find playlist: " + pConfigString + " in memory.");
                    break;
                }
                if (AppEnvironment.isDevModeEnabled()) {
                    if (syncStatus == 2) {
                        Log.d("DataManager",
                                "SYNC COMPLETED with UPDATE to playlist: " + pConfigString);
                    } else {
                        Log.d("DataManager",
                                "SYNC COMPLETED with NO UPDATE to playlist: " + pConfigString);
                    }
                }
                if (syncStatus == 2) {
                    // Listeners are notified only after the reload, so they see the updated
                    // contents rather than the old ones.
                    dataManager.executeLoadTask(playlist, new PlaylistSyncCallback(this, playlist));
                } else {
                    dataManager.notifyPlaylistListeners(pConfig, true, false);
                }
                break;
            // sync failed
            case 3:
                if (AppEnvironment.isDevModeEnabled()) {
                    Log.e("DataManager", "FAILED to sync playlist: " + pConfigString);
                }
                // The toast flag defaults to false when the extra is absent.
                boolean toastMessage = intent.getBooleanExtra(
                        "com.sothree.umano.data.DataManager.toast_message", false);
                dataManager.notifyPlaylistListeners(pConfig, false, toastMessage);
                break;
            default:
                if (AppEnvironment.isDevModeEnabled()) {
                    Log.d("DataManager", "Incorrect syncStatus received: " +
                            syncStatus);
                }
                break;
        }
    }
}
