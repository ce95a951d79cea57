/*
 * Completes the async My Playlist load started by HomeFragment.refreshPlaylist. Under playlistLock
 * it reads the synced playlist from the store. If the playlist is found and the fragment is
 * attached and has a view, it posts a UiRefreshTask so the label updates on the UI thread.
 */
package com.sothree.umano.fragments;

import android.util.Log;

import com.sothree.umano.AppEnvironment;
import com.sothree.umano.data.OnSyncFinishedListener;
import com.sothree.umano.data.Playlist.PlaylistConfig;

class MyPlaylistLabelLoadCallback implements OnSyncFinishedListener {
	final HomeFragment fragment;
	final PlaylistConfig config;
	
	MyPlaylistLabelLoadCallback(HomeFragment fragment, PlaylistConfig config) {
		this.fragment = fragment;
		this.config = config;
	}
	
	@Override
	public void onSyncFinished() {
		synchronized(fragment.playlistLock) {
			fragment.myPlaylist = fragment.playlistStore.getPlaylist(config);
			if(fragment.myPlaylist != null) {
				if (!fragment.isDetached() && fragment.getActivity() != null) {
					if(fragment.getView() != null) {
						// onSyncFinished may run off the UI thread, so the view is changed through
						// runOnUiThread.
						fragment.getActivity().runOnUiThread(new UiRefreshTask(this));
					}
					
				} else {
					if(AppEnvironment.isDevModeEnabled()) Log.i("ClipListFragment", "ClipListFragment could not find My Playlist.");
					return;
				}
			}
		}
	}
}
