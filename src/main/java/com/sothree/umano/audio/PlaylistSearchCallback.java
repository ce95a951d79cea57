/*
 * Starts playback from the first clip of a search playlist once it has loaded, then republishes
 * the session queue; an empty or missing playlist leaves playback untouched.
 */
package com.sothree.umano.audio;

import com.sothree.umano.data.OnSyncFinishedListener;
import com.sothree.umano.data.Playlist;

class PlaylistSearchCallback implements OnSyncFinishedListener {

    final BrowserSessionCallback callback;
    final Playlist.PlaylistConfig config;

    PlaylistSearchCallback(BrowserSessionCallback callback, Playlist.PlaylistConfig config) {
        this.callback = callback;
        this.config = config;
    }

    @Override
    public void onSyncFinished() {
        if (callback.service.dataRepository.getPlaylist(config) != null
                && !callback.service.dataRepository.getPlaylist(config).isEmpty()) {
            callback.service.playbackController.playQueuePositionInPlaylist(0, config.id);
            // The queue update is skipped when no session exists, but playback has already started
            // by then.
            if (callback.service.mediaSession != null) {
                callback.service.mediaSession.setQueue(callback.service.buildQueue());
            }
        }
    }
}
