/*
 * Handles the reload button by marking the list as updating and then asking the fragment for a
 * forced refresh.
 */
package com.sothree.umano.fragments;

import android.view.View;

class ReloadClickListener implements View.OnClickListener {

    private final PlaylistFragment fragment;

    ReloadClickListener(PlaylistFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.updateListState(true);
        fragment.refresh(true);
    }
}
