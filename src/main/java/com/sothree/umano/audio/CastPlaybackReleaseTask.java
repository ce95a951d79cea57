/*
 * Runnable that stops the service's playbackManager when executed, reading that field at run time.
 */
package com.sothree.umano.audio;

class CastPlaybackReleaseTask implements Runnable {

    final CastPlaybackService service;

    CastPlaybackReleaseTask(CastPlaybackService service) {
        this.service = service;
    }
    
    @Override
    public void run() {
        service.playbackManager.stop();
    }

}
