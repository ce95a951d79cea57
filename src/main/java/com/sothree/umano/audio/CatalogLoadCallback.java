/*
 * Completes a pending browse request once a sync finishes: it reads the catalog for config from
 * the repository and either delegates to loadChildren under the "__MY_CHANNELS__" id or answers
 * with an empty list.
 */
package com.sothree.umano.audio;

import android.service.media.MediaBrowserService;
import android.util.Log;

import java.util.Collections;

import com.sothree.umano.AppEnvironment;
import com.sothree.umano.data.Catalog;
import com.sothree.umano.data.OnSyncFinishedListener;

class CatalogLoadCallback implements OnSyncFinishedListener {

    final UmanoMediaBrowserService service;
    final Catalog.CatalogConfig config;
    final MediaBrowserService.Result result;

    CatalogLoadCallback(UmanoMediaBrowserService service, Catalog.CatalogConfig config, MediaBrowserService.Result result) {
        this.service = service;
        this.config = config;
        this.result = result;
    }

    @Override
    public void onSyncFinished() {

        Catalog catalog = service.dataRepository.getCatalogForConfig(config);
        // Only a non-empty, timestamped catalog is served. Otherwise an empty list is sent.
        if (catalog != null && !catalog.isEmpty() && catalog.hasTimestamp()) {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.d("UmanoMediaBrowserService", "Found My Catalog on disk.");
            }
            // The same result is handed on, so on this branch this callback sends nothing itself.
            service.loadChildren("__MY_CHANNELS__", result);
        } else {
            // The empty answer still completes the result, so the browse request gets a reply even
            // when no usable catalog exists.
            result.sendResult(Collections.emptyList());
        }
    }
}
