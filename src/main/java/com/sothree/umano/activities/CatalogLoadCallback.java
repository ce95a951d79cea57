package com.sothree.umano.activities;

import com.sothree.umano.data.Catalog.CatalogConfig;
import com.sothree.umano.data.OnSyncFinishedListener;

/**
 * The catalog is stored even when the activity is not resumed, so it is there later; views are
 * refreshed only while onboardingActive holds.
 */
class CatalogLoadCallback implements OnSyncFinishedListener {
    final OnboardingActivity activity;
    final CatalogConfig config;

    CatalogLoadCallback(OnboardingActivity activity, CatalogConfig config) {
        this.activity = activity;
        this.config = config;
    }

    @Override
    public void onSyncFinished() {
        activity.catalog = activity.dataManager.getCatalogForConfig(config);

        // Update the views only while the activity is resumed
        if (activity.onboardingActive) {
            // The views are touched through runOnUiThread, since this callback is not tied to the
            // UI thread.
            activity.runOnUiThread(new UiUpdateRunnable(this));
        }
    }
}
