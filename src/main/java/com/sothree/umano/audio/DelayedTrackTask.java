package com.sothree.umano.audio;

/**
 * Loads the queue position given at construction when run.
 */
class DelayedTrackTask implements Runnable {

    final CastPlaybackService service;
    final int index;

    DelayedTrackTask(CastPlaybackService service, int index) {
        this.service = service;
        this.index = index;
    }

    @Override
    public void run() {
        service.playbackManager.loadQueuePosition(index, true);
    }

}
