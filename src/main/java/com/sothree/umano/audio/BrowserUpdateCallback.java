/*
 * Sync-finished listener that asks the UmanoMediaBrowserService it was built with to update its
 * metadata each time a sync ends.
 */
package com.sothree.umano.audio;

import com.sothree.umano.data.OnSyncFinishedListener;

class BrowserUpdateCallback implements OnSyncFinishedListener {

    final UmanoMediaBrowserService service;

    BrowserUpdateCallback(UmanoMediaBrowserService service) {
        this.service = service;
    }

    @Override
    public void onSyncFinished() {
        service.updateMetadata();
    }
}
