/*
 * Names three clip navigation kinds; the enum holds no behavior.
 */
package com.sothree.umano.data;

public enum ClipNavigation {
    AUTOPLAY_NEXT,
    NEXT,
    PREVIOUS
}
