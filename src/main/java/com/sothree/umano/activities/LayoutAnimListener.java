/*
 * Listener for the animation that reveals the start-listening layout. It reverses the rules that
 * HideAnimListener sets.
 */
package com.sothree.umano.activities;

import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.sothree.umano.R;

class LayoutAnimListener implements Animation.AnimationListener {
    final OnboardingActivity activity;

    LayoutAnimListener(OnboardingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationStart(Animation arg0) {
        // Made visible at the start so the layout can be seen while it animates in.
        activity.startListeningLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationRepeat(Animation arg0) {
        // Do nothing
    }

    @Override
    public void onAnimationEnd(Animation arg0) {
        // Once the layout is shown, the scroll view is anchored above it and its bottom alignment
        // is cleared with 0, so the two no longer overlap.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)activity.scrollView.getLayoutParams();
        lp.addRule(RelativeLayout.ABOVE, R.id.layout_start_listening);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);

        activity.scrollView.setLayoutParams(lp);
    }
}
