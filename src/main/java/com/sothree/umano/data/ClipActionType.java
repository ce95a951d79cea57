/*
 * Kinds of clip action the queue records and sends on flush.
 */
package com.sothree.umano.data;

public enum ClipActionType {
    LISTEN,
    LIKE,
    SHARE,
    UNLIKE,
    SKIP,
    PLAYLIST
}
