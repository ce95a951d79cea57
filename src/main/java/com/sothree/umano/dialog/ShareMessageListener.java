/*
 * Share result callback that shows the returned URL string as a status on the activity, for both
 * success and error. It does this only when the activity is a BrowseView.
 */
package com.sothree.umano.dialog;

import android.app.Activity;

import com.sothree.umano.login.BrowseView;
import com.sothree.umano.login.ShareCallback;

class ShareMessageListener implements ShareCallback {

    final ShareDialog dialog;
    final Activity activity;

    ShareMessageListener(ShareDialog dialog, Activity activity) {
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override
    public void onShared(String network, String longUrl) {
        // Other activities get no feedback, and the network argument is ignored.
        if (activity instanceof BrowseView) {
            ((BrowseView)activity).showStatus(longUrl);
        }
    }

    @Override
    public void onError(String longUrl) {
        if (activity instanceof BrowseView) {
            ((BrowseView)activity).showStatus(longUrl);
        }
    }
}
