/*
 * Posted to refresh the fragment's playback controls when run.
 */
package com.sothree.umano.fragments;

class RefreshRunnable implements Runnable {
    final ClipFragment fragment;

    RefreshRunnable(ClipFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.refreshPlaybackControls();
    }
}
