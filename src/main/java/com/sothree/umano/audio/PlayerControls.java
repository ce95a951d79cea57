package com.sothree.umano.audio;

/**
 * Playback UI listener.
 */
public interface PlayerControls {

    /**
     * The clip finished. Progress and buffer updates arrive through the methods below.
     */
    void onCompleted();

    /**
     * Update the play progress.
     */
    void onProgress(int duration);

    /**
     * Update the view that represented buffered progress.
     */
    void onBufferProgress(int current, int max);
}
