/*
 * Posted to the UI thread by CatalogLoadListener. If the list view, the activity and the catalog
 * still exist, it binds the catalog to the adapter and refreshes, fetching remotely only for an
 * expired catalog.
 */
package com.sothree.umano.fragments;

class UiRefreshRunnable implements Runnable {
    final CatalogLoadListener loadCallback;

    UiRefreshRunnable(CatalogLoadListener loadCallback) {
        this.loadCallback = loadCallback;
    }

    @Override
    public void run() {

        if (loadCallback.fragment.listView != null && loadCallback.fragment.getActivity() != null && loadCallback.fragment.channelCatalog != null) {
            loadCallback.fragment.channelAdapter.setCatalog(loadCallback.fragment.channelCatalog);
            loadCallback.fragment.refresh(loadCallback.fragment.channelCatalog.isExpired());
        }
    }
}
