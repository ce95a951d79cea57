/*
 * Buffering listener for a MediaPlayer, tied to a StreamingPlaybackService; its callback ignores
 * the player and the percent it receives.
 */
package com.sothree.umano.audio;

import android.media.MediaPlayer;

class BufferingListener implements MediaPlayer.OnBufferingUpdateListener {

    final StreamingPlaybackService service;

    BufferingListener(StreamingPlaybackService service) {
        this.service = service;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent)
    {
    }

}
