/*
 * Collapses the search menu item and iconifies the search view when run, unless it was cancelled
 * first, so a cancel after posting still stops the hide.
 */
package com.sothree.umano.activities;

import com.sothree.umano.util.CancelableRunnable;

class HideSearchRunnable extends CancelableRunnable {

    final SearchFocusListener outer;

    HideSearchRunnable(SearchFocusListener searchFocusListener) {
        outer = searchFocusListener;
    }

    @Override
    public void run() {
        if(!isCancelled()) {
            android.support.v4.view.MenuItemCompat.collapseActionView(outer.activity.searchMenuItem);
            outer.activity.searchView.setIconified(true);
        }
    }
}
