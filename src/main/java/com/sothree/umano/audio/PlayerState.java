/*
 * Playback states, carried in broadcasts as a serializable intent extra and passed to listeners.
 */
package com.sothree.umano.audio;

public enum PlayerState {
    IDLE,
    PLAYING,
    PAUSED,
    BUFFERING,
    ERROR
}
