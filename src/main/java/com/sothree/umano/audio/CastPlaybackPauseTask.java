/*
 * Runnable that, when run, pauses playback through the given service's playbackManager.
 */
package com.sothree.umano.audio;

class CastPlaybackPauseTask implements Runnable {
    final CastPlaybackService service;

    CastPlaybackPauseTask(CastPlaybackService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.playbackManager.pause();
    }
}
