package com.sothree.umano.activities;

import android.view.View;
import android.view.animation.Animation;

/**
 * The channel's overlay stays shown while it fades out and is hidden when the animation ends.
 */
class DeselectAnimationListener implements Animation.AnimationListener {
    final OnboardingActivity activity;
    final ChannelHolder channelHolder;

    DeselectAnimationListener(OnboardingActivity activity, ChannelHolder channelHolder) {
        this.activity = activity;
        this.channelHolder = channelHolder;
    }

    @Override
    public void onAnimationStart(Animation arg0) {
    }

    @Override
    public void onAnimationRepeat(Animation arg0) {
    }

    @Override
    public void onAnimationEnd(Animation arg0) {
        // Hide overlay
        channelHolder.overlayView.setVisibility(View.GONE);
    }
}
