/*
 * Starts a home search when a non-empty query is submitted; null or empty submissions and every
 * text change are ignored. Both callbacks return false, leaving the search view's default handling
 * in place.
 */
package com.sothree.umano.activities;

import android.text.TextUtils;

class HomeSearchListener implements android.support.v7.widget.SearchView.OnQueryTextListener {
    final HomeActivity activity;

    HomeSearchListener(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        if (!TextUtils.isEmpty(query)) {
            activity.search(query);
        }
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }
}
