/*
 * Listener for the animation that hides the start-listening layout. It undoes the layout rules
 * that LayoutAnimListener sets.
 */
package com.sothree.umano.activities;

import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

class HideAnimListener implements Animation.AnimationListener {
    final OnboardingActivity activity;

    HideAnimListener(OnboardingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationStart(Animation arg0) {
        // At the start, the scroll view is detached from the layout (an ABOVE value of 0 clears
        // the rule) and pinned to the parent bottom. This lets it take over the space while the
        // layout animates away.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)activity.scrollView.getLayoutParams();
        lp.addRule(RelativeLayout.ABOVE, 0);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

        activity.scrollView.setLayoutParams(lp);
    }

    @Override
    public void onAnimationRepeat(Animation arg0) {
        // Do nothing
    }

    @Override
    public void onAnimationEnd(Animation arg0) {
        activity.startListeningLayout.setVisibility(View.INVISIBLE);
    }
}
