/*
 * Brings the home panel back after it hides unless panelAutoHide is false, which onScroll sets
 * when scrolling down hid the panel. The show is posted to the layout's queue rather than run
 * inside the callback.
 */
package com.sothree.umano.fragments;

import android.view.View;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

class PanelHiddenListener extends SlidingUpPanelLayout.SimplePanelSlideListener {
	final HomeFragment fragment;

	PanelHiddenListener(HomeFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onPanelHidden(final View panel) {
		if(fragment.panelAutoHide) {
			fragment.slidingLayout.post(new PanelShowTask(this));
		}
	}
}
