/*
 * Runnable that cancels the target's notification by its id, posted with a delay once the bitmap
 * has loaded.
 */
package com.sothree.umano.audio;

class CancelNotificationOnLoad implements Runnable {

    final NotificationBitmapTarget target;

    CancelNotificationOnLoad(NotificationBitmapTarget target){
        this.target = target;
    }

    @Override
    public void run() {
        target.manager.cancel(target.notificationId);
    }
}
