package com.sothree.umano.audio;

import com.sothree.umano.util.CancelableRunnable;

import java.lang.ref.WeakReference;

/**
 * Ends the jingle and starts the clip when run, unless it was cancelled first or the service was
 * collected.
 */
class JingleEndTask extends CancelableRunnable {

    private final WeakReference<StreamingPlaybackService> service;

    public JingleEndTask(StreamingPlaybackService service) {
        this.service = new WeakReference<StreamingPlaybackService>(service);
    }

    @Override
    public void run() {
        if (!isCancelled() && service != null && service.get() != null) {
            service.get().endJingle();
        }
    }
}
