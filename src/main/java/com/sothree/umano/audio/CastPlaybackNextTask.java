package com.sothree.umano.audio;

/**
 * Runnable that moves the service's playbackManager to the next item when run.
 */
class CastPlaybackNextTask implements Runnable {
    final CastPlaybackService service;

    CastPlaybackNextTask(CastPlaybackService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.playbackManager.next();
    }
}
