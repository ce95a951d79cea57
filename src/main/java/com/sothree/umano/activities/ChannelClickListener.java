/*
 * Click listener bound to one channel's list position. A tap asks the onboarding activity to
 * select the channel at that position, passing true.
 */
package com.sothree.umano.activities;

import android.view.View;

class ChannelClickListener implements View.OnClickListener {
    final OnboardingActivity activity;
    final int position;

    ChannelClickListener(OnboardingActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        activity.setChannelSelected(position, true);
    }
}
