/*
 * Refreshes the playlist fragment when run, forcing a reload only if the playlist reports itself
 * expired.
 */
package com.sothree.umano.fragments;

class RefreshStateRunnable implements Runnable {
    private final PlaylistFragment fragment;

    RefreshStateRunnable(PlaylistFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // Does nothing until both the adapter and the playlist exist, so running it early is
        // harmless.
        if (fragment.playlistAdapter != null && fragment.playlist != null) {
            fragment.refresh(fragment.playlist.isExpired());
        }
    }
}
