/*
 * Runnable that cancels the target's notification by its id, posted with a delay when the image
 * request starts.
 */
package com.sothree.umano.audio;

class CancelNotificationOnPrepare implements Runnable {

    final NotificationBitmapTarget target;

    CancelNotificationOnPrepare(NotificationBitmapTarget target){
        this.target = target;
    }

    @Override
    public void run() {
        target.manager.cancel(target.notificationId);
    }
}
