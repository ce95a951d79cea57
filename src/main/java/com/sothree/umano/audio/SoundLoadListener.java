package com.sothree.umano.audio;

import android.media.SoundPool;

import java.lang.ref.WeakReference;

/**
 * Plays the jingle whenever a sample finishes loading, whatever the sampleId or status.
 */
class SoundLoadListener implements SoundPool.OnLoadCompleteListener {

    /**
     * Weak, so the pool's callback does not pin the service.
     */
    private final WeakReference<StreamingPlaybackService> service;

    public SoundLoadListener(StreamingPlaybackService service) {
        this.service = new WeakReference<StreamingPlaybackService>(service);
    }

    @Override
    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        if (service != null && service.get() != null) {
            service.get().playJingle();
        }
    }
}
