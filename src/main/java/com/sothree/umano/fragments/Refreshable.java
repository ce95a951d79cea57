package com.sothree.umano.fragments;

/**
 * Defines the refresh operation on a fragment.
 */
public interface Refreshable {

    /**
     * Refreshes the content of the current fragment.
     */
    void refresh(Boolean forced);
}
