/*
 * Handles the popular button. It records a navigation tracking event on every click, then asks the
 * activity to show popular clips if the activity reference is still alive.
 */
package com.sothree.umano.fragments;

import android.view.View;

import com.sothree.umano.util.MixpanelTracker;

class PopularClickListener implements View.OnClickListener {
	final HomeFragment fragment;
	
	PopularClickListener(HomeFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onClick(View v) {
		MixpanelTracker.getInstance(fragment.getActivity()).track("nav.popular");

		if(fragment.activityRef != null && fragment.activityRef.get() != null) {
			fragment.activityRef.get().showPopular();
		}
	}
}
