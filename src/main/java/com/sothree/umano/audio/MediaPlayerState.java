package com.sothree.umano.audio;

/**
 * Audio playback state is encapsulated here.
 */

enum  MediaPlayerState {
    /**
     * Listed first, so it has ordinal 0.
     */
    STATE_IDLE,

    /**
     * Loading content.
     */
    STATE_BUFFERING,

    /**
     * Playing a clip.
     */
    STATE_PLAYING,

    /**
     * Pausing a clip.
     */
    STATE_PAUSED,

    /**
     * Error.
     */
    STATE_ERROR,
}
