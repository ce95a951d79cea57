/*
 * Callback run whenever the clip action queue logs or trims actions.
 */
package com.sothree.umano.data;

public interface ClipActionQueueListener {
    void onQueueChanged();
}
