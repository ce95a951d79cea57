/*
 * Receives the number of hours chosen in a generate-time dialog, marks the fragment's list as
 * updating, and restarts loader 6 with that length in its arguments, using the fragment as the
 * loader callbacks.
 */
package com.sothree.umano.fragments;

import android.os.Bundle;

import com.sothree.umano.dialog.GenerateTimeCallback;

class PlaylistLengthCallback implements GenerateTimeCallback {
    final PlaylistFragment fragment;

    PlaylistLengthCallback(PlaylistFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onTimeChosen(int hours) {
        fragment.updateListState(true);
        Bundle bundle = new Bundle();
        bundle.putInt("extra_generate_length", hours);
        // restart the playlist generation loader
        fragment.getLoaderManager().restartLoader(6, bundle, fragment);
    }
}
