/*
 * Per-channel view state for onboarding: the channel, its overlay and icon views, and a selection
 * flag that starts false.
 */
package com.sothree.umano.activities;

import android.widget.ImageView;

import com.sothree.umano.data.Channel;

class ChannelHolder {
    final OnboardingActivity activity;

    Channel channel;
    ImageView overlayView;
    ImageView iconView;
    boolean selected;

    ChannelHolder(OnboardingActivity activity) {
        this.activity = activity;
        selected = false;
    }
}
