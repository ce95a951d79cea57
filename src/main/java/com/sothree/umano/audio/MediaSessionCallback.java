/*
 * Routes MediaSessionCompat transport callbacks to the owning service. Seek, pause, play and stop
 * go straight to its player methods, and the two skips go to its PlaybackController.
 */
package com.sothree.umano.audio;

final class MediaSessionCallback extends android.support.v4.media.session.MediaSessionCompat.Callback {
    final BasePlaybackService service;

    MediaSessionCallback(BasePlaybackService service) {
        this.service = service;
    }

    @Override
    public void onSeekTo(long pos) {
        super.onSeekTo(pos);
        service.seekTo(pos);
    }

    @Override
    public void onPause() {
        super.onPause();
        service.pause();
    }

    // Called when play is requested
    @Override
    public void onPlay() {
        super.onPlay();
        // Calls resume directly, without the audio focus request that resumeClip makes.
        service.resume();
    }

    @Override
    public void onSkipToNext() {
        super.onSkipToNext();
        service.playbackController.skipToNext();
    }

    @Override
    public void onSkipToPrevious() {
        super.onSkipToPrevious();
        service.playbackController.skipToPrevious();
    }

    // Called when stop is requested
    @Override
    public void onStop() {
        super.onStop();
        // Calls stop directly, so audio focus is not given up here, unlike in stopClip.
        service.stop();
    }
}
