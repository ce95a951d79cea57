package com.sothree.umano.fragments;

/**
 * Refreshes the titles and then the like button in one step.
 */
class RefreshRunnable2 implements Runnable {
    final MediaPlayerFragment fragment;

    RefreshRunnable2(MediaPlayerFragment mediaPlayerFragment) {
        fragment = mediaPlayerFragment;
    }

    @Override
    public void run() {
        fragment.updateTitles();
        fragment.updateLikeButton();
    }
}
