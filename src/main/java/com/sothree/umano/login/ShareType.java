package com.sothree.umano.login;

/**
 * List values that identify the type being shared
 *
 */
enum ShareType {
    /**
     * Indicates that the clip is being shared
     */
    CLIP,
}
