/*
 * Animation listener that makes its view visible when the animation starts, so a hidden view can
 * be seen for the whole animation; repeat and end events do nothing.
 */
package com.sothree.umano.util;

import android.view.View;
import android.view.animation.Animation;

final class ShowViewListener implements Animation.AnimationListener {

	final View view;

	ShowViewListener(View aView) {
		view = aView;
	}

	@Override
	public void onAnimationStart(Animation animation) {
		view.setVisibility(View.VISIBLE);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {}
	@Override
	public void onAnimationEnd(Animation animation) {}

}
