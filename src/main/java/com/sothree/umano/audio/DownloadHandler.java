/*
 * Handler that runs on the given looper and hands each message's Intent to the service. It holds
 * the service only through a weak reference.
 */
package com.sothree.umano.audio;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

final class DownloadHandler extends Handler {
    private final WeakReference<DownloadNotificationService> serviceRef;

    public DownloadHandler(Looper looper, DownloadNotificationService service) {
        super(looper);
        serviceRef = new WeakReference<DownloadNotificationService>(service);
    }

    @Override
    public void handleMessage(Message msg) {
        // If the service has already been collected, the message is dropped. msg.obj must hold an
        // Intent, or the cast throws.
        DownloadNotificationService service = serviceRef.get();
        if (service != null) {
            service.handleIntent((Intent)msg.obj);
        }
    }
}
