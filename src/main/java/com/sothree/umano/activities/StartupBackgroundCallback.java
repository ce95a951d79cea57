/*
 * Image-load callback for the startup background at page index position. Failure is handled like
 * success, so a failed image does not keep the pager hidden.
 */
package com.sothree.umano.activities;

import android.view.View;

class StartupBackgroundCallback implements com.squareup.picasso.Callback {
    final StartupActivity activity;
    final int position;

    StartupBackgroundCallback(StartupActivity startupActivity, int i) {
        this.activity = startupActivity;
        this.position = i;
    }

    // Reveals the pager once the image for the current page has loaded.
    @Override
    public void onSuccess() {
        // Only the current page's image acts, and only while the pager is still GONE; images for
        // other pages change nothing.
        if (this.position == this.activity.viewPager.getCurrentItem() && this.activity.viewPager.getVisibility() == View.GONE) {
            this.activity.viewPager.setVisibility(View.VISIBLE);
            this.activity.pageIndicator.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onError() {
        onSuccess();
    }
}
