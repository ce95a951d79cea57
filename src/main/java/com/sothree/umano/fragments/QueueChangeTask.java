/*
 * Runs on the UI thread after a queue change: it resets the shown position to -1 so the next
 * refreshClip fully redraws, copies the queue if one exists, and hands the copy to the pager
 * adapter.
 */
package com.sothree.umano.fragments;

import com.sothree.umano.data.Playlist;

class QueueChangeTask implements Runnable {
    final MediaPlayerFragment fragment;

    QueueChangeTask(MediaPlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.queuePos = -1;
        final Playlist q = fragment.playlistManager.getQueue();
        if (q != null) {
            fragment.playlist = q.copy();
        }

        if (fragment.pagerAdapter != null) {
            fragment.pagerAdapter.setPlaylist(fragment.playlist);
        }

    }
}
