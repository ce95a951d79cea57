/*
 * Declares one no-argument reset operation for implementing classes.
 */
package com.sothree.umano.fragments;

public interface Resettable {

    void reset();
}
