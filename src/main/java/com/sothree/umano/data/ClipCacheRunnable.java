/*
 * MyPlaylistSyncAdapter posts this to the main thread to write a batch of fetched clips to disk
 * with PutDataOnDiskTask, unless the adapter's sync was cancelled in the meantime.
 */
package com.sothree.umano.data;

import java.util.List;

class ClipCacheRunnable implements Runnable {

    final MyPlaylistSyncAdapter syncAdapter;
    final List clips;

    ClipCacheRunnable(MyPlaylistSyncAdapter syncAdapter, List clips){
        this.syncAdapter = syncAdapter;
        this.clips = clips;
    }

    @Override
    public void run() {
        if (!this.syncAdapter.syncCancelled) {
            new PutDataOnDiskTask(this.syncAdapter.databaseHelper).execute(clips.toArray());
        }
    }
}
