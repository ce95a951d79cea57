/*
 * Listener for cast disconnection and volume changes, with the volume passed as a double.
 */
package com.sothree.umano.audio;

public interface VolumeListener {

    void onDisconnected();

    void onVolumeChanged(double volume);

}
