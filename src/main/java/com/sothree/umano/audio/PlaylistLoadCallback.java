/*
 * After a sync, decides whether the playlist for config can be used from disk or must come from
 * the network. A usable playlist is non-null, non-empty, timestamped and unexpired, and runs the
 * wrapped callback at once. Otherwise it asks for a playlist refresh and, unless the playlist is a
 * QUEUE, parks the callback on the service and registers the service as a playlist listener.
 */
package com.sothree.umano.audio;

import android.util.Log;

import com.sothree.umano.AppEnvironment;
import com.sothree.umano.data.OnSyncFinishedListener;
import com.sothree.umano.data.Playlist;
import com.sothree.umano.data.PlaylistType;

class PlaylistLoadCallback implements OnSyncFinishedListener {

    final UmanoMediaBrowserService service;
    final Playlist.PlaylistConfig config;
    final OnSyncFinishedListener callback;

    PlaylistLoadCallback(UmanoMediaBrowserService service, Playlist.PlaylistConfig config, OnSyncFinishedListener callback) {
        this.service = service;
        this.config = config;
        this.callback = callback;
    }

    @Override
    public void onSyncFinished() {

        Playlist playlist = service.dataRepository.getPlaylist(config);
        if (playlist != null && !playlist.isEmpty() && playlist.hasTimestamp() && !playlist.isExpired()) {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.d("UmanoMediaBrowserService", "Playlist asynchronously loaded from disk: " + config);
            }
            callback.onSyncFinished();
        } else {
            service.dataRepository.refreshPlaylists(false);
            if (AppEnvironment.isDevModeEnabled()) {
                Log.d("UmanoMediaBrowserService", "Playlist not found on disk, loading from network: " + config);
            }
            // A QUEUE playlist is never waited on, so its callback is not run here at all; an
            // expired QUEUE only triggers the refresh.
            if (playlist == null || !PlaylistType.QUEUE.equals(playlist.getType())) {
                // Stored in a single field on the service, so a later load replaces an earlier
                // pending callback.
                service.playlistCallback = callback;
                service.dataRepository.addPlaylistListener(config, false, service);
            }
        }
    }
}
