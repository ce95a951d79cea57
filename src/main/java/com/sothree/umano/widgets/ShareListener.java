/*
 * Relays share results to the host: a success passes the shared url to onShareUrl when a clip is
 * shown, and an error passes the network name to onShareSelected.
 */
package com.sothree.umano.widgets;

import com.sothree.umano.login.ShareCallback;

class ShareListener implements ShareCallback {

    final ClipDetailView view;

    ShareListener(ClipDetailView view) {
        this.view = view;
    }

    @Override
    public void onShared(String placeName, String url) {
        if (view.clip != null && view.callbacks != null)
            view.callbacks.onShareUrl(url);
    }

    @Override
    public void onError(String placeName) {
        if (view.callbacks != null)
            view.callbacks.onShareSelected(placeName);
    }
}
