/*
 * Broadcast receiver that pauses a StreamingPlaybackService when the platform reports audio
 * becoming noisy. It holds the service weakly, so a collected service is skipped rather than kept
 * alive by the receiver.
 */
package com.sothree.umano.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;

import com.sothree.umano.AppEnvironment;

import java.lang.ref.WeakReference;

/**
 * Helper class to listen for when the user's headphones get unplugged
 * or the Bluetooth audio disconnects.
 */
class NoisyAudioReceiver extends BroadcastReceiver {

    private final WeakReference<StreamingPlaybackService> service;

    public NoisyAudioReceiver(StreamingPlaybackService service) {
        this.service = new WeakReference<StreamingPlaybackService>(service);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Any other action is ignored.
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.d(StreamingPlaybackService.logTag, "AUDIO_BECOMING_NOISY in AudioManager.");
            }
            if (service != null && service.get() != null) {
                // The paused broadcast goes out before pause, and both are skipped once the
                // service is collected.
                service.get().broadcastPausedAudioNoisy();
                service.get().pause();
            }
        }
    }
}
