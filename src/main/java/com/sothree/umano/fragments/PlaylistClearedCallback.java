/*
 * Listens for a sync to finish and posts a NotifyUiRunnable to the activity, so the fragment
 * refresh runs on the UI thread.
 */
package com.sothree.umano.fragments;

import com.sothree.umano.data.OnSyncFinishedListener;

class PlaylistClearedCallback implements OnSyncFinishedListener {
    final PlaylistFragment fragment;

    PlaylistClearedCallback(PlaylistFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSyncFinished() {
        // A fragment with no activity has no UI thread to post to, so the refresh is skipped.
        if (fragment.getActivity() != null) {
            fragment.getActivity().runOnUiThread(new NotifyUiRunnable(this));
        }
    }

}
