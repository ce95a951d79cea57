/*
 * Runnable that re-reports the service's current player state, refreshing the notification, the
 * sessions and the broadcast.
 */
package com.sothree.umano.audio;

class PlaybackStateUpdater implements Runnable {
    final BasePlaybackService service;

    PlaybackStateUpdater(BasePlaybackService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.onPlayerStateChanged(service.getPlayerState());
    }
}
