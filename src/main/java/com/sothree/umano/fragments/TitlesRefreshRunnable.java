/*
 * Runnable that updates a MediaPlayerFragment's titles and then its like button on each run.
 */
package com.sothree.umano.fragments;

class TitlesRefreshRunnable implements Runnable {
    final MediaPlayerFragment fragment;

    TitlesRefreshRunnable(MediaPlayerFragment mediaPlayerFragment) {
        fragment = mediaPlayerFragment;
    }

    @Override
    public void run() {
        fragment.updateTitles();
        fragment.updateLikeButton();
    }
}
