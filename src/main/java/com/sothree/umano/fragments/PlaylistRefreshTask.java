/*
 * Runs on the UI thread after the queue loads: it registers the fragment on the playlist, removing
 * any earlier registration first, then builds the pager at the application's saved queue position.
 */
package com.sothree.umano.fragments;

import com.sothree.umano.data.Playlist;

class PlaylistRefreshTask implements Runnable {
    final QueueLoadCallback callback;
    final Playlist playlist;

    PlaylistRefreshTask(QueueLoadCallback callback, Playlist playlist) {
        this.callback = callback;
        this.playlist = playlist;
    }

    @Override
    public void run() {

        playlist.removeListener(callback.fragment);
        playlist.addListener(callback.fragment);
        int pos = callback.application.getCurrentQueuePosition();
        callback.fragment.initializeView(pos);
    }
}
