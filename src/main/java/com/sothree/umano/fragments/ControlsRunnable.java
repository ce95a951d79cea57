/*
 * Runnable holding a MediaPlayerFragment; each run asks the fragment's activity to update whether
 * the player panel is enabled.
 */
package com.sothree.umano.fragments;

import com.sothree.umano.login.BrowseView;

class ControlsRunnable implements Runnable {
    final MediaPlayerFragment fragment;

    ControlsRunnable(MediaPlayerFragment mediaPlayerFragment) {
        fragment = mediaPlayerFragment;
    }

    @Override
    public void run() {
        fragment.activityRef.get().updatePlayerPanelEnabled();
    }
}
