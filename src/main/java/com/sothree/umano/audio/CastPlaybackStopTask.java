/*
 * Runnable that, when run, stops playback through the given service's playbackManager.
 */
package com.sothree.umano.audio;

class CastPlaybackStopTask implements Runnable {
    final CastPlaybackService service;

    CastPlaybackStopTask(CastPlaybackService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.playbackManager.stop();
    }
}
