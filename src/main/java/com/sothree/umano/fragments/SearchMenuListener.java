/*
 * Handles toolbar menu clicks and consumes only the search item. Before Jelly Bean, where
 * HomeFragment removes the search action view, the click opens the activity's search with an empty
 * query. On every version it records a search tracking event.
 */
package com.sothree.umano.fragments;

import android.os.Build;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.sothree.umano.R;
import com.sothree.umano.util.MixpanelTracker;

class SearchMenuListener implements Toolbar.OnMenuItemClickListener {
	final HomeFragment fragment;
	
	SearchMenuListener(HomeFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		boolean handled = false;
		if(item.getItemId() == R.id.menu_item_search) {
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				if(fragment.activityRef != null && fragment.activityRef.get() != null) {
					fragment.activityRef.get().search("");
				}
			}
			
			MixpanelTracker.getInstance(fragment.getActivity()).track("nav.search");

			handled = true;
		}
		
		return handled;
	}
}
