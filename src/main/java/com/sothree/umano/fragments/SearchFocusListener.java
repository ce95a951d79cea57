/*
 * Collapses the search view 200 ms after it loses focus. Each focus change first cancels any
 * collapse still pending, so regaining focus within that delay keeps the view open.
 */
package com.sothree.umano.fragments;

import android.view.View;

class SearchFocusListener implements View.OnFocusChangeListener {
	final HomeFragment fragment;
	
	SearchFocusListener(HomeFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if(fragment.pendingSearchHide != null) {
			fragment.pendingSearchHide.cancel();
			fragment.pendingSearchHide = null;
		}
		
		if(!hasFocus) {
			fragment.pendingSearchHide = new SearchHideTask(this);
			
			fragment.searchView.postDelayed(fragment.pendingSearchHide, 200);
		}
	}
}
