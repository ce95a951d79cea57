/*
 * Callback for the background load of the user's own catalog. Under syncLock it stores the result
 * in myCatalog and, while pendingRefresh is set, runs refreshDefaults and clears the flag.
 * handleLoadResult does the same under this lock, so the two can't interleave on the flag.
 */
package com.sothree.umano.fragments;

import com.sothree.umano.data.Catalog.CatalogConfig;
import com.sothree.umano.data.OnSyncFinishedListener;

class ConfigCatalogLoadListener implements OnSyncFinishedListener {
    final CatalogConfig config;
    final ChannelListFragment fragment;

    ConfigCatalogLoadListener(ChannelListFragment fragment, CatalogConfig config) {
        this.fragment = fragment;
        this.config = config;
    }

    @Override
    public void onSyncFinished() {
        synchronized (fragment.syncLock) {
            fragment.myCatalog = fragment.catalogRepository.getCatalogForConfig(config);

            if (fragment.pendingRefresh) {
                fragment.catalogRepository.refreshDefaults();
                fragment.pendingRefresh = false;
            }
        }
    }
}
