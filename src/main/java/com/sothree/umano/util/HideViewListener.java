package com.sothree.umano.util;

import android.view.View;
import android.view.animation.Animation;

/**
 * Hides the view once its fade-out ends, so it stays gone after the animation. Nothing is done at
 * the start.
 */
final class HideViewListener implements Animation.AnimationListener {

	final View view;

	HideViewListener(View aView) {
		view = aView;
	}

	@Override
	public void onAnimationStart(Animation animation) {}
	@Override
	public void onAnimationRepeat(Animation animation) {}

	@Override
	public void onAnimationEnd(Animation animation) {
		view.setVisibility(View.GONE);
	}

}
