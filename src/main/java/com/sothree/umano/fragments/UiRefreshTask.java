/*
 * Runs on the UI thread for MyPlaylistLabelLoadCallback and updates the home fragment's My
 * Playlist label.
 */
package com.sothree.umano.fragments;

class UiRefreshTask implements Runnable {
	final MyPlaylistLabelLoadCallback callback;
	
	UiRefreshTask(MyPlaylistLabelLoadCallback callback) {
		this.callback = callback;
	}
	
	@Override
	public void run() {
		callback.fragment.updatePlaylistLabel();
	}
}
