/*
 * Runs on the UI thread to refresh the clip list, once the fragment's adapter exists.
 */
package com.sothree.umano.fragments;

class RefreshListRunnable implements Runnable {
    final ClipListFragment fragment;

    RefreshListRunnable(ClipListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (fragment.listAdapter != null) {
            fragment.refresh();
        }
    }
}
