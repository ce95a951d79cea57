/*
 * Runs when DataManager finishes the asynchronous playlist load started in
 * PlaylistFragment.onCreate. It reads the playlist for the stored config id into the fragment
 * while holding the fragment's lock. If the fragment is still attached with an activity and a
 * view, it posts ShowPlaylistRunnable to the UI thread. When there is no view yet, nothing is
 * posted, and onCreateView shows the playlist when it runs later, because it checks the field
 * under the same lock.
 */
package com.sothree.umano.fragments;

import android.util.Log;

import com.sothree.umano.AppEnvironment;
import com.sothree.umano.data.OnSyncFinishedListener;
import com.sothree.umano.data.Playlist.PlaylistConfig;

/* package */ class MyPlaylistLoadCallback implements OnSyncFinishedListener {
    final PlaylistFragment fragment;
    final PlaylistConfig config;

    /* package */ MyPlaylistLoadCallback(
            PlaylistFragment fragment, PlaylistConfig config) {
        this.fragment = fragment;
        this.config = config;
    }
    
    @Override
    public void onSyncFinished() {
        // A null lookup leaves the fragment's playlist null and posts nothing.
        synchronized (fragment.lock) {
            fragment.playlist = fragment.playlistManager.getPlaylist(config.id);
            if (fragment.playlist != null) {
                if (!fragment.isDetached() && fragment.getActivity() != null) {
                    if (fragment.getView() != null) {
                        fragment.getActivity().runOnUiThread(new ShowPlaylistRunnable(this));
                    }
                } else {
                    // Fragment detached, so nothing gets executed.
                    if (AppEnvironment.isDevModeEnabled()) {
                        Log.i(PlaylistFragment.TAG, "MyPlaylistFragment is detached, hence " +
                                "not executing contents of onCompleted");
                    }
                }
            }
        }
    }
}
