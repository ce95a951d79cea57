/*
 * Handler on the service's worker looper. It passes each queued start intent to handleIntent, one
 * at a time, in arrival order. The service is held weakly, so messages handled after it has been
 * collected are dropped.
 */
package com.sothree.umano.audio;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Processes requests sent to the service in a separate thread.
 *
 */
final class ServiceHandler extends Handler {
    private final WeakReference<BasePlaybackService> serviceRef;

    public ServiceHandler(Looper looper, BasePlaybackService service) {
        super(looper);
        serviceRef = new WeakReference<>(service);
    }

    @Override
    public void handleMessage(Message msg) {
        BasePlaybackService service = serviceRef.get();

        if (service != null) {
            final Intent intent = (Intent) msg.obj;
            service.handleIntent(intent);
        }
    }
}
