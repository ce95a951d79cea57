/*
 * Delayed task that collapses the search menu item and iconifies the search view. It skips both
 * steps if SearchFocusListener cancelled it before it ran.
 */
package com.sothree.umano.fragments;

import android.support.v4.view.MenuItemCompat;

import com.sothree.umano.util.CancelableRunnable;

class SearchHideTask extends CancelableRunnable {
	final SearchFocusListener focusListener;
	
	SearchHideTask(SearchFocusListener focusListener) {
		this.focusListener = focusListener;
	}
	
	@Override
	public void run() {
		if(!isCancelled()) {
			MenuItemCompat.collapseActionView(focusListener.fragment.searchMenuItem);
			focusListener.fragment.searchView.setIconified(true);
		}
	}
}
