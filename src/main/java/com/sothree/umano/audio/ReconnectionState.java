/*
 * Four named stages of a cast reconnection, from STARTED to INACTIVE, with no behaviour attached.
 */
package com.sothree.umano.audio;

public enum  ReconnectionState {
    STARTED,
    IN_PROGRESS,
    FINALIZE,
    INACTIVE
}
