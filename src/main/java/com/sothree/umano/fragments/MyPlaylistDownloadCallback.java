/*
 * Runs when a data sync finishes and starts a clip download for one playlist. It first cancels any
 * clip sync in progress, then syncs the playlist the data manager returns for the stored config.
 */
package com.sothree.umano.fragments;

import com.sothree.umano.UmanoApplication;
import com.sothree.umano.data.ClipDownloader;
import com.sothree.umano.data.DataManager;
import com.sothree.umano.data.OnSyncFinishedListener;
import com.sothree.umano.data.Playlist.PlaylistConfig;

class MyPlaylistDownloadCallback implements OnSyncFinishedListener {

    final SettingsFragment fragment;
    final UmanoApplication application;
    final DataManager user;
    final PlaylistConfig playlistConfig;

    MyPlaylistDownloadCallback(SettingsFragment fragment, UmanoApplication application, DataManager user, PlaylistConfig playlistConfig) {
        this.fragment = fragment;
        this.application = application;
        this.user = user;
        this.playlistConfig = playlistConfig;
    }

    @Override
    public void onSyncFinished() {
        final ClipDownloader downloader = ClipDownloader.getInstance(application);
        // Cancel comes before the new request, so the cancel reaches only an earlier sync and
        // never the one requested next.
        downloader.cancelSync();
        downloader.syncPlaylist(user.getPlaylist(playlistConfig));
    }
}
