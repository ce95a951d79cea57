/*
 * Takes the asynchronous result of joining a cast application and passes it to
 * CastPlaybackManager, to onApplicationConnected or onApplicationConnectionFailed, with a dev-mode
 * log line for each outcome.
 */
package com.sothree.umano.audio;

import android.util.Log;

import com.google.android.gms.cast.c;
import com.google.android.gms.common.api.n;
import com.sothree.umano.AppEnvironment;

class CastJoinCallback implements n<c> {

    /**
     * Receives the outcome; this callback changes none of its state directly.
     */
    final CastPlaybackManager playback;

    CastJoinCallback(CastPlaybackManager playback) {
        this.playback = playback;
    }

    @Override
    public void a(c result) {
        // When result.e().d() holds, the four result values attach the session. Otherwise
        // result.e().f() goes to onApplicationConnectionFailed.
        if (result.e().d()) {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.d("CastPlaybackManager", "Succesfully joined a new application.");
            }
            playback.onApplicationConnected(result.a(), result.b(), result.c(), result.d());
        } else {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.d("CastPlaybackManager", "Failed to a join application.");
            }
            playback.onApplicationConnectionFailed(result.e().f());
        }
    }
}
