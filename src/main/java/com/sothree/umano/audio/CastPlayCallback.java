/*
 * Checks the status of a play command sent to the cast receiver. Success does nothing here;
 * failure logs in dev mode, reports a connection error with true and then sets the manager idle.
 */
package com.sothree.umano.audio;

import android.util.Log;

import com.google.android.gms.cast.ae;
import com.google.android.gms.common.api.n;
import com.sothree.umano.AppEnvironment;

class CastPlayCallback implements n<ae> {

        final CastPlaybackManager playback;

        CastPlayCallback(CastPlaybackManager playback) {
            this.playback = playback;
        }

        @Override
        public void a(ae status) {
            if (!status.e().d()) {
                if (AppEnvironment.isDevModeEnabled()) {
                    Log.e("CastPlaybackManager", "Failed to play RemoteMediaPlayer.");
                }
                playback.handleConnectionError(true);
                playback.setStateIdle();
            }
        }
    }
