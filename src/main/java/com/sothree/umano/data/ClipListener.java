/*
 * Callback that Clip fires after its like, listened or merged data changes.
 */
package com.sothree.umano.data;

public interface ClipListener {
    void onClipChanged();
}
