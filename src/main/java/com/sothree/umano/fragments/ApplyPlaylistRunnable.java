/*
 * Runs on the UI thread to reload the fragment's current playlist config once an async sync has
 * finished.
 */
package com.sothree.umano.fragments;

class ApplyPlaylistRunnable implements Runnable {
    final PlaylistLoadCallback callback;
    ApplyPlaylistRunnable(PlaylistLoadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.fragment.loadPlaylist(callback.fragment.playlistConfig);
    }
}
