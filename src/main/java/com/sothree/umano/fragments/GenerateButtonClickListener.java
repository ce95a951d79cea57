/*
 * Forwards a click on the view it is attached to into the fragment's showAutoPlaylistDialog, using
 * the fragment it was built with.
 */
package com.sothree.umano.fragments;

import android.view.View;

/* package */ class GenerateButtonClickListener implements View.OnClickListener {
    final PlaylistFragment fragment;

    /* package */ GenerateButtonClickListener(PlaylistFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public void onClick(View v) {
        fragment.showAutoPlaylistDialog();
    }
}
