package com.sothree.umano.fragments;

import android.view.View;
import android.widget.AdapterView;

import com.sothree.umano.FeedSortType;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.data.Playlist.PlaylistConfig;
import com.sothree.umano.data.PlaylistType;
import com.sothree.umano.util.MixpanelTracker;

class SortSelectionListener implements AdapterView.OnItemSelectedListener {
	final HomeFragment fragment;
	final UmanoApplication app;
	
	SortSelectionListener(HomeFragment fragment, UmanoApplication app) {
		this.fragment = fragment;
		this.app = app;
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Positions must match the order of R.array.sort_options and the selection set in
		// HomeFragment.addHeaders: 0 is RECOMMENDED, 1 is RECENT, and other positions do nothing.
		// The choice is saved on the application, so newInstance builds the same feed next time.
		switch(position) {
		case 0:
			MixpanelTracker.getInstance(fragment.getActivity()).track("feed.filter", "type", "personalized");

			app.setFeedSortType(FeedSortType.RECOMMENDED);
			fragment.loadPlaylist(new PlaylistConfig(PlaylistType.RECOMMENDED));
			break;
		case 1:
			MixpanelTracker.getInstance(fragment.getActivity()).track("feed.filter", "type", "recent");

			app.setFeedSortType(FeedSortType.RECENT);
			fragment.loadPlaylist(new PlaylistConfig(PlaylistType.RECENT));
			break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
