/*
 * Binder handed to bound clients; it holds a reference to the playback service.
 */
package com.sothree.umano.audio;

import android.os.Binder;

public class PlaybackBinder extends Binder {
    final BasePlaybackService service;
    public PlaybackBinder(BasePlaybackService service) {
        this.service = service;
    }
}
