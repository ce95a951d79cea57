package com.sothree.umano.audio;

/**
 * Maps media session controls to the service. Unlike the intent path, these call the player
 * directly, without requesting or giving up audio focus.
 */
final class MediaSessionCallback extends android.support.v4.media.session.b_2 {
    final BasePlaybackService service;

    MediaSessionCallback(BasePlaybackService service) {
        this.service = service;
    }

    @Override
    public void a(long pos) {
        super.a(pos);
        service.seekTo(pos);
    }

    @Override
    public void b() {
        super.b();
        service.pause2();
    }

    // Called when play is requested
    @Override
    public void a() {
        super.a();
        service.resume();
    }

    @Override
    public void c() {
        super.c();
        service.playbackController.skipToNext();
    }

    @Override
    public void d() {
        super.d();
        service.playbackController.skipToPrevious();
    }

    // Called when stop is requested
    @Override
    public void g() {
        super.g();
        service.stop2();
    }
}
