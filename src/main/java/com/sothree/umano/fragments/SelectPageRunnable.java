/*
 * Runnable that reloads the clip at a fixed page position, passing the fragment's expanded flag as
 * it is when the runnable runs, not when it was created.
 */
package com.sothree.umano.fragments;

class SelectPageRunnable implements Runnable {
    final MediaPlayerFragment fragment;
    final int position;

    SelectPageRunnable(MediaPlayerFragment mediaPlayerFragment, int i) {
        fragment = mediaPlayerFragment;
        position = i;
    }

    @Override
    public void run() {
        fragment.refreshClip(position, fragment.expanded);
    }
}
