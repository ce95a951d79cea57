/*
 * Completion hook for the cache write that ClipsSyncAdapter starts. When the write task calls
 * onSyncFinished, it broadcasts a successful sync status for the playlist config it was built
 * with, logging first in dev mode.
 */
package com.sothree.umano.data;

import android.util.Log;

import com.sothree.umano.AppEnvironment;

class ClipsCacheCallback implements OnSyncFinishedListener {

    final ClipsSyncAdapter syncAdapter;
    final Playlist.PlaylistConfig config;

    ClipsCacheCallback(ClipsSyncAdapter syncAdapter, Playlist.PlaylistConfig config) {
        this.syncAdapter = syncAdapter;
        this.config = config;
    }

    @Override
    public void onSyncFinished() {
        if (AppEnvironment.isDevModeEnabled()) {
            Log.d("SyncAdapterClips", "Completed CacheDataTask, sending broadcast.");
        }
        this.syncAdapter.broadcastSyncStatus(true, this.config);
    }
}
