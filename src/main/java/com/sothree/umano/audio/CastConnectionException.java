/*
 * Checked exception that records the CastPlaybackManager it concerns, with no message or cause.
 */
package com.sothree.umano.audio;

public class CastConnectionException extends Exception {

    final CastPlaybackManager playback;

    public CastConnectionException(CastPlaybackManager playback) {
        this.playback = playback;
    }

}
