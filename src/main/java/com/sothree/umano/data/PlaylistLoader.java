/*
 * When a sync finishes, marks the owner's playlist for this config stale via invalidate and stores
 * it back, skipping a missing playlist.
 */
package com.sothree.umano.data;

class PlaylistLoader implements OnSyncFinishedListener {

	final DataManager owner;
	final Playlist.PlaylistConfig config;

	PlaylistLoader(DataManager owner, Playlist.PlaylistConfig config) {
		this.owner = owner;
		this.config = config;
	}

	@Override
	public void onSyncFinished() {
		Playlist playlist = owner.getPlaylist(config);
		if (playlist != null) {
			playlist.invalidate();
			owner.putPlaylist(playlist, null);
		}
	}
}
