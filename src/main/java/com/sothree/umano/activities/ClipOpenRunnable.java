package com.sothree.umano.activities;

import com.sothree.umano.network.ApiResponse;

class ClipOpenRunnable implements Runnable {
    final HomeActivity activity;

    final ApiResponse clipItem;

    ClipOpenRunnable(HomeActivity activity, ApiResponse clipItem) {
        this.activity = activity;
        this.clipItem = clipItem;
    }

    @Override
    public void run() {
        // Plays the clip by its id. getClip() must be non-null, or run throws.
        activity.playClip(clipItem.getClip().getId(), null);
    }
}
