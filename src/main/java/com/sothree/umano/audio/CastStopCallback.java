/*
 * Handles the answer to a request sent through CastPlaybackManager. When status.e().d() is false
 * it logs status.e().f() in dev mode, then calls handleConnectionError(true) and setStateIdle on
 * the manager it was built with.
 */
package com.sothree.umano.audio;

import android.util.Log;

import com.google.android.gms.cast.ae;
import com.google.android.gms.common.api.n;
import com.sothree.umano.AppEnvironment;

class CastStopCallback implements n<ae> {

    /**
     * Held strongly, so the manager stays reachable until this callback has run.
     */
    final CastPlaybackManager playback;

    CastStopCallback(CastPlaybackManager playback) {
        this.playback = playback;
    }

    @Override
    public void a(ae status) {
        // Only the false branch acts: error handling with true, then idle state.
        if (!status.e().d()) {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.d("CastPlaybackManager", "Failed to pause RemoteMediaPlayer with status code: " + status.e().f());
            }
            playback.handleConnectionError(true);
            playback.setStateIdle();
        }
    }
}
