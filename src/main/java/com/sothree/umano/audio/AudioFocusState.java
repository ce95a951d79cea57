package com.sothree.umano.audio;

/**
 * Only Focused counts as holding focus.
 */
enum AudioFocusState {
    NoFocusNoDuck, // we don't have audio focus, and can't duck
    NoFocusCanDuck, // we don't have focus, but can play at a low volume
    Focused
}
