package com.sothree.umano.fragments;

import com.mobeta.android.dslv.j;

/**
 * Enables the list view only in state 0. The two-int callback ignores position changes.
 */
class DragEnabledListener implements j {

    private final PlaylistFragment fragment;

    DragEnabledListener(PlaylistFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void a(int newState) {
        // the list is only enabled while no drag is in progress
        if (newState == 0) {
            fragment.listView.setEnabled(true);
        } else {
            fragment.listView.setEnabled(false);
        }
    }

    @Override
    public void a(int oldPos, int newPos) {
        // do nothing
    }
}
