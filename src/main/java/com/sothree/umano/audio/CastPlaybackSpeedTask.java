/*
 * Runnable that keeps a service and a PlaybackSpeed, then applies that speed through the service's
 * playbackManager when run.
 */
package com.sothree.umano.audio;

class CastPlaybackSpeedTask implements Runnable {
    final CastPlaybackService service;
    final PlaybackSpeed item;

    CastPlaybackSpeedTask(CastPlaybackService service, PlaybackSpeed item) {
        this.service = service;
        this.item = item;
    }

    @Override
    public void run() {
        service.playbackManager.setPlaybackSpeed(item);
    }
}
