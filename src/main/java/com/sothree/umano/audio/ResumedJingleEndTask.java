/*
 * Runnable that acts only while a jingle is still flagged as playing. It clears that flag, marks
 * the player paused and resumes the clip with an audio focus request.
 */
package com.sothree.umano.audio;

class ResumedJingleEndTask implements Runnable {
    final StreamingPlaybackService service;

    ResumedJingleEndTask(StreamingPlaybackService streamingPlaybackService) {
        service = streamingPlaybackService;
    }

    @Override
    public void run() {
        if (service.jinglePlaying) {
            service.jinglePlaying = false;
            service.state = MediaPlayerState.STATE_PAUSED;
            service.resumeClip();
        }
    }
}
