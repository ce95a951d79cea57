/*
 * Receives playback broadcasts and turns their extras into state changes and callbacks on the
 * PlaybackController it was built with, writing straight into that controller's fields. Each extra
 * is checked on its own, so one intent can update progress, end a clip and change state in a
 * single call.
 */
package com.sothree.umano.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.sothree.umano.AppEnvironment;
import com.sothree.umano.util.ListenCounter;

class PlaybackEventReceiver extends BroadcastReceiver {
    final PlaybackController controller;

    PlaybackEventReceiver(PlaybackController controller) {
        this.controller = controller;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            if (intent.hasExtra("com.sothree.umano.audio.PROGRESS")) {
                controller.progress = intent.getLongExtra("com.sothree.umano.audio.PROGRESS", 0);
                controller.duration = intent.getLongExtra("com.sothree.umano.audio.DURATION", 0);

                controller.notifyProgress(controller.progress, controller.duration);

                // Once progress passes the listened-time offset, a listen is recorded. Progress
                // divided by 1000 is compared with the offset, so 31000 gives 31 against an offset
                // of 30. listenRecorded is not set here, so this one-time guard depends on the
                // controller.
                if (controller.application.getDefaults() != null && controller.progress / 1000 > controller.application.getDefaults().getListenedTimeOffset() && !controller.listenRecorded) {
                    controller.recordProgress();

                    controller.notifyPlaybackStopped();
                }

                // Counts one listen past the halfway point: with duration 200000, progress 100001
                // triggers. pastHalfway then blocks repeats later in the clip.
                if (controller.progress > controller.duration / 2 && !controller.pastHalfway) {
                    controller.pastHalfway = true;
                    ListenCounter.incrementListenCount(controller.application);
                }
            }

            if (intent.hasExtra("com.sothree.umano.audio.STOPPED")) {
                if (AppEnvironment.isDevModeEnabled()) {
                    Log.d("PlaybackController", "BroadcastReceiver - EXTRA_STOPPED");
                }

                controller.notifyClipEnded();
            }

            if (intent.hasExtra("com.sothree.umano.audio.CLIP_PAUSED_AUDIO_NOISY")) {
                if (AppEnvironment.isDevModeEnabled()) {
                    Log.d("PlaybackController", "BroadcastReceiver - EXTRA_CLIP_PAUSED_AUDIO_NOISY");
                }

                controller.recordProgress();
            }

            // paused is reassigned on every broadcast, so any intent without a true CLIP_COMPLETED
            // extra sets it back to false.
            controller.paused = intent.hasExtra("com.sothree.umano.audio.CLIP_COMPLETED") && intent.getBooleanExtra("com.sothree.umano.audio.CLIP_COMPLETED", false);
            if (controller.paused) {
                if (AppEnvironment.isDevModeEnabled()) {
                    Log.d("PlaybackController", "BroadcastReceiver - EXTRA_COMPLETED");
                }
                controller.onClipFinished();
            }

            if (intent.hasExtra("com.sothree.umano.audio.SERVICE_STATE")) {
                PlayerState state = (PlayerState) intent.getSerializableExtra("com.sothree.umano.audio.SERVICE_STATE");

                if (AppEnvironment.isDevModeEnabled()) {
                    Log.d("PlaybackController", "BroadcastReceiver - EXTRA_SERVICE_STATE: " + state);
                }

                // Only an actual change is forwarded, and entering IDLE or PAUSED also records
                // progress.
                if (controller.playbackState != state) {
                    controller.setPlaybackState(state);

                    if (PlayerState.IDLE.equals(state) || PlayerState.PAUSED.equals(state)) {
                        controller.recordProgress();
                    }
                }
            }
        }
    }
}
