package com.sothree.umano.audio;

/**
 * Callbacks for playback events; state changes arrive as PlayerState values.
 */
public interface PlaybackListener {
    void onPlay();

    void onPause3();

    /**
     * Notifies listeners of the current playback progress.
     *
     * @param progress how much of the song has been played
     * @param duration the length of the song
     */
    void onProgress(long progress, long duration);

    /**
     * Notifies listeners of the current playback state.
     *
     * @param newState the current playback state
     */
    void onStateChanged(PlayerState newState);

    void onCompleted();
}
