/*
 * Runs when a data sync completes. Under the fragment's catalog lock, it swaps in the catalog for
 * the stored config. If a subscription was marked pending in the meantime, it asks the data
 * manager to refresh defaults and clears that flag.
 */
package com.sothree.umano.fragments;

import com.sothree.umano.data.Catalog;
import com.sothree.umano.data.OnSyncFinishedListener;

class CatalogConfigCallback implements OnSyncFinishedListener {

    final ChannelFragment fragment;
    final Catalog.CatalogConfig config;

    CatalogConfigCallback(ChannelFragment fragment, Catalog.CatalogConfig config) {
        this.fragment = fragment;
        this.config = config;
    }

    @Override
    public void onSyncFinished() {
        synchronized(fragment.catalogLock) {
            fragment.myCatalog = fragment.dataManager.getCatalogForConfig(config);
            if (fragment.subscriptionPending) {
                fragment.dataManager.refreshDefaults();
                fragment.subscriptionPending = false;
            }
        }
    }
}
