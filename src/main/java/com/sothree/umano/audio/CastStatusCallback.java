/*
 * Checks the status of a request for the remote media player's state. Failure reports a connection
 * error and sets the manager idle. Success notifies volume listeners and tracks "cast.connected",
 * so that event fires only after a status has arrived.
 */
package com.sothree.umano.audio;

import android.util.Log;

import com.google.android.gms.cast.ae;
import com.google.android.gms.common.api.n;
import com.sothree.umano.AppEnvironment;
import com.sothree.umano.util.MixpanelTracker;

class CastStatusCallback implements n<ae> {

    final CastPlaybackManager playback;

    CastStatusCallback(CastPlaybackManager playback) {
        this.playback = playback;
    }

    @Override
    public void a(ae status) {
        if (!status.e().d()) {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.d("CastPlaybackManager", "Failed to get status from remote media player.");
            }
            playback.handleConnectionError(true);
            playback.setStateIdle();
        } else {
            // Volume listeners are told before the analytics event is sent.
            playback.notifyVolumeListeners();
            MixpanelTracker.getInstance(playback.context).track("cast.connected");
            if (AppEnvironment.isDevModeEnabled()) {
                Log.d("CastPlaybackManager", "Succesfully received status from remote media player.");
            }
        }
    }
}
