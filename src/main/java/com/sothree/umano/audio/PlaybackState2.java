package com.sothree.umano.audio;

/**
 * Values travel as a serializable extra in the SERVICE_STATE broadcast and are compared by
 * identity.
 */
public enum PlaybackState2 {
    IDLE,
    PLAYING,
    PAUSED,
    BUFFERING,
    ERROR
}
