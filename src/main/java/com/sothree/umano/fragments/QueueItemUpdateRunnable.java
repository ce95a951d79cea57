/*
 * Runs on the UI thread to look up the clip at the given queue position and mark it as the
 * adapter's current clip. It is skipped until the fragment's list adapter exists.
 */
package com.sothree.umano.fragments;

import com.sothree.umano.data.Clip;
import com.sothree.umano.data.PlaylistType;

class QueueItemUpdateRunnable implements Runnable {
    final ClipListFragment fragment;
    final int position;

    QueueItemUpdateRunnable(ClipListFragment fragment, int position) {
        this.fragment = fragment;
        this.position = position;
    }

    @Override
    public void run() {
        if (fragment.listAdapter != null) {
            Clip clip = fragment.playlistStore.getClipAt(PlaylistType.QUEUE.toString(), position);
            fragment.listAdapter.setClip(clip);
            fragment.listAdapter.notifyDataSetChanged();
        }
    }
}
