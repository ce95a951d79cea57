/*
 * Animation listener for one channel view. Its only action is to show that channel's overlay when
 * the animation starts; repeat and end do nothing, so the overlay stays visible afterwards.
 */
package com.sothree.umano.activities;

import android.view.View;
import android.view.animation.Animation;

class ChannelAnimListener implements Animation.AnimationListener {
    final OnboardingActivity activity;
    final ChannelHolder channelHolder;

    ChannelAnimListener(OnboardingActivity activity, ChannelHolder channelHolder) {
        this.activity = activity;
        this.channelHolder = channelHolder;
    }

    @Override
    public void onAnimationStart(Animation arg0) {
        // Show overlay
        channelHolder.overlayView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationRepeat(Animation arg0) {

    }

    @Override
    public void onAnimationEnd(Animation arg0) {
    }
}
