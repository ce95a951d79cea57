/*
 * When a reload started by the receiver finishes, tells the receiver's DataManager to notify that
 * playlist's listeners of a successful sync without a toast.
 */
package com.sothree.umano.data;

/** A {@link OnSyncFinishedListener} for playlist callbacks */
class PlaylistSyncCallback implements OnSyncFinishedListener {

    final PlaylistSyncReceiver receiver;
    final Playlist playlist;

    PlaylistSyncCallback(PlaylistSyncReceiver receiver, Playlist playlist) {
        this.receiver = receiver;
        this.playlist = playlist;
    }

    @Override
    public void onSyncFinished() {
        receiver.dataManager.notifyPlaylistListeners(playlist.getConfig(), true, false);
    }
}
