/*
 * Finishes an async playlist load for ClipListFragment while holding the fragment's lock. It
 * detaches the old playlist's listener and stores the freshly synced playlist from DataManager.
 * Then, only if the fragment is attached and has a view, it posts ApplyPlaylistRunnable to the UI
 * thread. That runnable calls loadPlaylist, which now finds the playlist in memory, adds the
 * listener and refreshes the list. A null result is logged, and the fragment keeps a null
 * playlist.
 */
package com.sothree.umano.fragments;

import android.util.Log;

import com.sothree.umano.AppEnvironment;
import com.sothree.umano.data.OnSyncFinishedListener;

class PlaylistLoadCallback implements OnSyncFinishedListener {
    final ClipListFragment fragment;

    PlaylistLoadCallback(ClipListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSyncFinished() {
        synchronized (fragment.lock) {
            if (fragment.playlist != null) {
                fragment.playlist.removeListener(fragment);
            }

            fragment.playlist = fragment.playlistStore.getPlaylist(fragment.playlistConfig);
            if (fragment.playlist == null) {
                Log.e("ClipListFragment", "Playlist " +
                        fragment.playlistConfig.title + " came back as null " +
                        "in onCompleted!");
            }
            else if (!fragment.isDetached() && fragment.getActivity() != null) {
                if (fragment.getView() != null) {
                    //Ensure we're running on the UI Thread
                    fragment.getActivity().runOnUiThread(new ApplyPlaylistRunnable(this));
                }
            }
            else {
                if (AppEnvironment.isDevModeEnabled()) {
                    Log.i("ClipListFragment",
                            "ClipListFragment is detached, hence not " +
                                    "executing contents of onCompleted");
                }
            }
        }
    }

}
