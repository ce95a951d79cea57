/*
 * Checked exception that only records the CastPlaybackManager it concerns; it has no message.
 */
package com.sothree.umano.audio;

public class CastPlaybackException extends Exception {

    final CastPlaybackManager playback;

    public CastPlaybackException(CastPlaybackManager playback) {
        this.playback = playback;
    }

}
