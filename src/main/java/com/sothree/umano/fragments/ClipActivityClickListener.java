/*
 * Toggles the player panel when clicked, but only when the fragment's host activity is a
 * BrowseView. With any other host, or no host, the click does nothing.
 */
package com.sothree.umano.fragments;

import android.view.View;

import com.sothree.umano.login.BrowseView;

/** click listener for the refresh button */
class ClipActivityClickListener implements View.OnClickListener {

    final ClipFragment fragment;

    ClipActivityClickListener(ClipFragment f) {
        fragment = f;
    }

    @Override
    public void onClick(View v) {
        if (fragment.getActivity() instanceof BrowseView) {
            ((BrowseView) fragment.getActivity()).togglePlayerPanel();
        }
    }
}
