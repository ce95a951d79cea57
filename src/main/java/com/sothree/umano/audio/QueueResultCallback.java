/*
 * After a sync, rebuilds the session queue and then answers the browse result with the list given
 * at construction, which is sent as given whatever the sync produced.
 */
package com.sothree.umano.audio;

import android.service.media.MediaBrowserService;

import com.sothree.umano.data.OnSyncFinishedListener;

import java.util.List;

class QueueResultCallback implements OnSyncFinishedListener {

    final UmanoMediaBrowserService service;
    final MediaBrowserService.Result result;
    final List list;

    QueueResultCallback(UmanoMediaBrowserService service, MediaBrowserService.Result result, List list) {
        this.service = service;
        this.result = result;
        this.list = list;
    }

    @Override
    public void onSyncFinished() {
        service.mediaSession.setQueue(service.buildQueue());
        result.sendResult(list);
    }
}
