package com.sothree.umano.activities;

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
        // Acts only for the page now shown and only while the pager is GONE. A load for another
        // page, or after the pager is visible, changes nothing.
        if (this.position == this.activity.viewPager.getCurrentItem() && this.activity.viewPager.getVisibility() == 8) {
            this.activity.viewPager.setVisibility(0);
            this.activity.pageIndicator.setVisibility(0);
        }
    }

    @Override
    public void onError() {
        onSuccess();
    }
}
