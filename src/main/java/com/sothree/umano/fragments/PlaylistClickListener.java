/*
 * Handles the My Playlist button. If the activity reference is still alive, it records a
 * navigation tracking event and asks the activity to show My Playlist; otherwise it does nothing.
 */
package com.sothree.umano.fragments;

import android.view.View;

import com.sothree.umano.util.MixpanelTracker;

class PlaylistClickListener implements View.OnClickListener {
	final HomeFragment fragment;
	
	PlaylistClickListener(HomeFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onClick(View v) {
		if(fragment.activityRef != null && fragment.activityRef.get() != null) {
			MixpanelTracker.getInstance(fragment.getActivity()).track("nav.playlist");

			fragment.activityRef.get().showMyPlaylist();
		}
	}
}
