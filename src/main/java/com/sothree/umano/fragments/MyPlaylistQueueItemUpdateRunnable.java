/*
 * Posted by PlaylistFragment.onItemUpdated to run on the UI thread. It sets the queue clip at the
 * given position as the adapter's clip and redraws the list, and does nothing until the fragment
 * has an adapter.
 */
package com.sothree.umano.fragments;

import com.sothree.umano.data.Clip;
import com.sothree.umano.data.PlaylistType;

/* package */ class MyPlaylistQueueItemUpdateRunnable implements Runnable {
    final PlaylistFragment fragment;
    final int position;

    /* package */ MyPlaylistQueueItemUpdateRunnable(PlaylistFragment queueFragment, int position) {
        this.fragment = queueFragment;
        this.position = position;
    }
    
    @Override
    public void run() {
        if (fragment.playlistAdapter != null) {
            Clip track = fragment.playlistManager.getClipAt(PlaylistType.QUEUE.toString(), position);
            fragment.playlistAdapter.setClip(track);
            fragment.playlistAdapter.notifyDataSetChanged();
        }
    }
}
