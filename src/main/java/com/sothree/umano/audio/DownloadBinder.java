/*
 * Binder that holds the DownloadNotificationService it was created with in a package-visible
 * field.
 */
package com.sothree.umano.audio;

import android.os.Binder;

public class DownloadBinder extends Binder {
    final DownloadNotificationService service;

    public DownloadBinder(DownloadNotificationService service) {
        this.service = service;
    }
}
