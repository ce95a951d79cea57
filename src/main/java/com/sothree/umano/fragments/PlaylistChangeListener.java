/*
 * Refreshes the My Playlist label whenever the observed playlist changes, but only while the
 * fragment is attached to an activity.
 */
package com.sothree.umano.fragments;

import com.sothree.umano.data.ChangeListener;

class PlaylistChangeListener implements ChangeListener {
	final HomeFragment fragment;
	
	PlaylistChangeListener(HomeFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onChanged() {
		if (!fragment.isDetached() && fragment.getActivity() != null) {
			fragment.updatePlaylistLabel();
		}
	}
}
