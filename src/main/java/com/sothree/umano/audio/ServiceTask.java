package com.sothree.umano.audio;

import com.sothree.umano.util.CancelableRunnable;

import java.lang.ref.WeakReference;

/**
 * Cancels the service notification when run, unless it was cancelled first or the service was
 * collected.
 */
class ServiceTask extends CancelableRunnable {

    private final WeakReference<StreamingPlaybackService> service;

    public ServiceTask(StreamingPlaybackService service) {
        this.service = new WeakReference<StreamingPlaybackService>(service);
    }

    @Override
    public void run() {
        if (!isCancelled() && service != null && service.get() != null) {
            service.get().cancelNotification();
        }
    }
}
