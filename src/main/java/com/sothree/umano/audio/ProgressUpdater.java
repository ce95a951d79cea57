/*
 * Loop run on the service's progress thread. Every 900 ms while playing, it broadcasts position
 * and duration. It exits only when interrupted during sleep, as onDestroy does.
 */
package com.sothree.umano.audio;

import android.util.Log;

import com.sothree.umano.AppEnvironment;

class ProgressUpdater implements Runnable {
    final BasePlaybackService service;

    ProgressUpdater(BasePlaybackService streamingPlaybackService) {
        this.service = streamingPlaybackService;
    }

    @Override
    public void run() {
        while (true) {
            if (service.isPlaying()) {
                service.broadcastProgress();
                // The notification is refreshed at most once per 10 s. lastProgressTime starts at
                // 0, so the first pass refreshes at once.
                if (System.currentTimeMillis() - service.lastProgressTime > 10000L) {
                    service.updateNotification();
                    service.lastProgressTime = System.currentTimeMillis();
                }
            }
            try {
                Thread.sleep(900L);
            } catch (InterruptedException e) {
                if (AppEnvironment.isDevModeEnabled()) {
                    Log.d(BasePlaybackService.TAG, "Progress update thread interrupted");
                }
                return;
            }
        }
    }
};
