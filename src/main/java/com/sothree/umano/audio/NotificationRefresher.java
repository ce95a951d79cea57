/*
 * Runnable posted to the worker handler that refreshes the service's playback notification.
 */
package com.sothree.umano.audio;

class NotificationRefresher implements Runnable {
    final BasePlaybackService service;

    NotificationRefresher(BasePlaybackService streamingPlaybackService) {
        this.service = streamingPlaybackService;
    }

    @Override
    public void run() {
        service.updateNotification();
    }
};
