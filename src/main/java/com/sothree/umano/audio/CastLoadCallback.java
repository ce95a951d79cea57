/*
 * Checks the status of a media load sent to the cast receiver. Failure logs the mediaInfo and
 * status code in dev mode, reports a connection error and sets the manager idle; success sets
 * wasPlaying.
 */
package com.sothree.umano.audio;

import android.util.Log;

import com.google.android.gms.cast.ae;
import com.google.android.gms.cast.r;
import com.google.android.gms.common.api.n;
import com.sothree.umano.AppEnvironment;

class CastLoadCallback implements n<ae> {

    final CastPlaybackManager playback;
    /**
     * Kept only to name what was being loaded in the failure log.
     */
    final r mediaInfo;

    CastLoadCallback(CastPlaybackManager playback, r mediaInfo) {
        this.playback = playback;
        this.mediaInfo = mediaInfo;
    }

    @Override
    public void a(ae status) {
        if (!status.e().d()) {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.e("CastPlaybackManager", "Failed to load media onto RemoteMediaPlayer. MediaInfo: " + mediaInfo + ". With status code: " + status.e().f());
            }
            // The error is reported before the state goes idle.
            playback.handleConnectionError(true);
            playback.setStateIdle();
        } else {
            playback.wasPlaying = true;
        }
    }
}
