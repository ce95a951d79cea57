package com.sothree.umano.fragments;

/**
 * CLIPS and CHANNELS show one page each; CLIPS_AND_CHANNELS shows both as tabs.
 */
public enum SearchType {

    /** Default search type. */
    CLIPS_AND_CHANNELS,

    CLIPS,

    CHANNELS
}
