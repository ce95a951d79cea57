/*
 * Retry button listener that reloads the onboarding channel list by calling showChannels again.
 */
package com.sothree.umano.activities;

import android.view.View;

class OnboardingRetryClickListener implements View.OnClickListener {
    final OnboardingActivity activity;

    OnboardingRetryClickListener(OnboardingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {

        activity.showChannels();
    }
}
