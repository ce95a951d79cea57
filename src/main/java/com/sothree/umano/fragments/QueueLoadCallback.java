/*
 * Completion callback for the queue load that onCreate starts. Under the fragment's lock, it
 * checks that the fragment is attached, has a view and that the queue now exists; it then posts a
 * PlaylistRefreshTask to the UI thread to build the pager.
 */
package com.sothree.umano.fragments;

import com.sothree.umano.UmanoApplication;
import com.sothree.umano.data.OnSyncFinishedListener;
import com.sothree.umano.data.Playlist;

class QueueLoadCallback implements OnSyncFinishedListener {
    final MediaPlayerFragment fragment;
    final UmanoApplication application;

    QueueLoadCallback(MediaPlayerFragment fragment, UmanoApplication application) {
        this.fragment = fragment;
        this.application = application;
    }

    @Override
    public void onSyncFinished() {
        synchronized (fragment.lock) {
            Playlist queue = fragment.playlistManager.getQueue();
            if (!fragment.isDetached() && fragment.getActivity() != null && queue != null) {
                // Without a view, clipPager is not yet found, so initializeView is left to
                // onCreateView.
                if (fragment.getView() != null) {
                    fragment.getActivity().runOnUiThread(new PlaylistRefreshTask(this, queue));
                }
            }
        }
    }
}
