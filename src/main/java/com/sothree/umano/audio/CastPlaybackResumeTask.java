package com.sothree.umano.audio;

/**
 * Runnable that resumes playback through the service's playbackManager when run.
 */
class CastPlaybackResumeTask implements Runnable {
    final CastPlaybackService service;

    CastPlaybackResumeTask(CastPlaybackService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.playbackManager.play();
    }
}
