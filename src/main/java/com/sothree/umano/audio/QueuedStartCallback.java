/*
 * Sync-finished listener that captures a queue position and a navigation item. Once sync
 * completes, it plays the clip at that position on the streaming service.
 */
package com.sothree.umano.audio;

import com.sothree.umano.data.ClipNavigation;
import com.sothree.umano.data.OnSyncFinishedListener;

class QueuedStartCallback implements OnSyncFinishedListener {
    final StreamingPlaybackService service;
    final int position;
    final ClipNavigation queueItem;

    QueuedStartCallback(StreamingPlaybackService streamingPlaybackService, int pos, ClipNavigation item) {
        this.service = streamingPlaybackService;
        this.position = pos;
        this.queueItem = item;
    }

    @Override
    public void onSyncFinished() {
        service.playClipAtPosition(position, queueItem);
    }
}
