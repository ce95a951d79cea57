/*
 * Three playback speeds, each carrying a suffix string, a label string resource and a rate
 * multiplier of 0.5, 1 or 2.
 */
package com.sothree.umano.audio;

import com.sothree.umano.R;

public enum PlaybackSpeed{
    NORMAL(""),
    SLOW("_05x"),
    FAST("_2x");

    private String suffix;

    PlaybackSpeed(final String suffix){
        this.suffix = suffix;
    }

    public String getSuffix(){
        return this.suffix;
    }

    public int getLabelResId(){
        switch(this){
            case SLOW:
                return R.string.media_player_05x;
            case FAST:
                return R.string.media_player_2x;
            case NORMAL:
            // The default branch pairs with NORMAL, so the switch always returns and falls back to
            // the 1x label.
            default:
                return R.string.media_player_1x;
        }
    }

    public float getSpeedMultiplier(){
        switch(this){
            case SLOW:
                return 0.5f;
            case FAST:
                return 2f;
            case NORMAL:
            // As with the label, any unmatched case yields the normal rate of 1.
            default:
                return 1f;
        }
    }
}
