/*
 * Forwards a click on the download header to the playlist fragment's download button handler and
 * does nothing else.
 */
package com.sothree.umano.fragments;

import android.view.View;

class DownloadHeaderClickListener implements View.OnClickListener {

    private final PlaylistFragment fragment;

    DownloadHeaderClickListener(PlaylistFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.onDownloadButtonClick();
    }

}
