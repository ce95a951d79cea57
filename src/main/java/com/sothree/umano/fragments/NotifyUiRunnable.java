/*
 * Runs on the UI thread once clearing finishes and refreshes the callback's fragment, passing
 * true.
 */
package com.sothree.umano.fragments;

class NotifyUiRunnable implements Runnable {

    final PlaylistClearedCallback listener;

    NotifyUiRunnable(PlaylistClearedCallback listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.fragment.refresh(true);
    }

}
