/*
 * Runnable that asks the service's playbackManager to load the queue position fixed at
 * construction, passing true, when run.
 */
package com.sothree.umano.audio;

class CastPlaybackPositionTask implements Runnable {

    final CastPlaybackService service;
    final int index;

    CastPlaybackPositionTask(CastPlaybackService service, int index) {
        this.service = service;
        this.index = index;
    }

    @Override
    public void run() {
        service.playbackManager.loadQueuePosition(index, true);
    }

}
