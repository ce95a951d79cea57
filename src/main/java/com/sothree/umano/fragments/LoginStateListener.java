package com.sothree.umano.fragments;

/**
 * Hears ContentFragment connect to or disconnect from Google+.
 */
public interface LoginStateListener {

    void onLoginStateChanged();
}
