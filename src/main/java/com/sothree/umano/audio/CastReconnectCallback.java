/*
 * Handles the status of reattaching the media channel after a cast reconnect. Success is tracked
 * as a "cast.reconnected" analytics event; failure disconnects the manager.
 */
package com.sothree.umano.audio;

import android.util.Log;

import com.google.android.gms.cast.ae;
import com.google.android.gms.common.api.n;
import com.sothree.umano.AppEnvironment;
import com.sothree.umano.util.MixpanelTracker;

class CastReconnectCallback implements n<ae> {

    final CastPlaybackManager playback;

    CastReconnectCallback(CastPlaybackManager playback) {
        this.playback = playback;
    }

    @Override
    public void a(ae status) {
        // A null status or a null e() ends the call with no tracking and no disconnect, unlike the
        // other status callbacks here.
        if (status == null || status.e() == null) {
            return;
        }
        if (status.e().d()) {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.d("CastPlaybackManager", "Successfully reconnected to cast device.");
            }
            MixpanelTracker.getInstance(playback.context).track("cast.reconnected");
        } else {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.d("CastPlaybackManager", "Failed to reattach media channel. Disconnecting");
            }
            playback.disconnect();
        }
    }
}
