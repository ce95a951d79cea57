/*
 * Runs on the UI thread for MyPlaylistLoadCallback. It registers the fragment on the loaded
 * playlist unless listenerAttached shows it already is, then builds the list through showPlaylist.
 */
package com.sothree.umano.fragments;

/* package */ class ShowPlaylistRunnable implements Runnable {
    final MyPlaylistLoadCallback callback;

    /* package */ ShowPlaylistRunnable(MyPlaylistLoadCallback callback) {
        this.callback = callback;
    }
    
    @Override
    public void run() {
        if (!callback.fragment.listenerAttached) {
            callback.fragment.playlist
                    .addListener(callback.fragment);
            callback.fragment.listenerAttached = true;
        }
        callback.fragment.showPlaylist();
    }
}
