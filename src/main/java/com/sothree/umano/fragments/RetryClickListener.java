package com.sothree.umano.fragments;

import android.view.View;

class RetryClickListener implements View.OnClickListener {

    private final PlaylistFragment fragment;

    RetryClickListener(PlaylistFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // Delegates entirely. Unlike reload, no loading state is set here.
        fragment.onDownloadButtonClick();
    }

}
