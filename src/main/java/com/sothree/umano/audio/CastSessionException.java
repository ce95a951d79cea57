/*
 * Checked exception that records the CastPlaybackManager it concerns, with no message or cause.
 */
package com.sothree.umano.audio;

public class CastSessionException extends Exception {

    final CastPlaybackManager playback;

    public CastSessionException(CastPlaybackManager playback) {
        this.playback = playback;
    }
}
