/*
 * Previews the clip carried by the given response when run, tagging the preview request with the
 * "clip_browse" source label.
 */
package com.sothree.umano.activities;

import com.sothree.umano.network.ApiResponse;

class ClipBrowseRunnable implements Runnable {
    final HomeActivity activity;

    final ApiResponse clipItem;

    ClipBrowseRunnable(HomeActivity activity, ApiResponse clipItem) {
        this.activity = activity;

        this.clipItem = clipItem;
    }

    @Override
    public void run() {
        activity.previewClip(clipItem.getClip().getId(), "clip_browse");
    }
}
