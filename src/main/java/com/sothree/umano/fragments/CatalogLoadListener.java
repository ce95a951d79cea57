/*
 * Callback for an asynchronous catalog load. Under the fragment's catalogLock it re-reads the
 * catalog for the fragment's config. While the fragment still has an activity and isn't detached,
 * it posts UiRefreshRunnable to the UI thread to bind and refresh the list.
 */
package com.sothree.umano.fragments;

import com.sothree.umano.data.OnSyncFinishedListener;

class CatalogLoadListener implements OnSyncFinishedListener {
    final ChannelListFragment fragment;

    CatalogLoadListener(ChannelListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSyncFinished() {
        synchronized(fragment.catalogLock) {
            fragment.channelCatalog = fragment.catalogRepository.getCatalogForConfig(fragment.catalogConfig);
            //noinspection ConstantConditions
            if (!fragment.isDetached() && fragment.getActivity() != null) {
                fragment.getActivity().runOnUiThread(new UiRefreshRunnable(this));
            }
        }
    }
}
