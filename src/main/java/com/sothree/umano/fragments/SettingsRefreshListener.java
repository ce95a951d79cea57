/*
 * Turns a swipe-to-refresh gesture on the settings screen into a forced refresh of
 * SettingsFragment by passing true.
 */
package com.sothree.umano.fragments;

import android.support.v4.widget.SwipeRefreshLayout;

class SettingsRefreshListener implements SwipeRefreshLayout.OnRefreshListener {

    final SettingsFragment fragment;

    SettingsRefreshListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onRefresh() {
        fragment.refresh(true);
    }
}
