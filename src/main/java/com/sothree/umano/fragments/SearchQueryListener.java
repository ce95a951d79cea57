/*
 * Sends a submitted query to the activity's search, but only if it is non-empty and the activity
 * is still referenced. Both methods return false, so SearchView still performs its default
 * handling, such as launching the configured searchable activity on submit.
 */
package com.sothree.umano.fragments;

import android.support.v7.widget.SearchView;
import android.text.TextUtils;

class SearchQueryListener implements SearchView.OnQueryTextListener {
	final HomeFragment fragment;
	
	SearchQueryListener(HomeFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public boolean onQueryTextSubmit(String query) {
		if(!TextUtils.isEmpty(query) && fragment.activityRef != null && fragment.activityRef.get() != null) {
			fragment.activityRef.get().search(query);
		}
		return false;
	}

	@Override
	public boolean onQueryTextChange(String queryText) {
		return false;
	}
}
