/*
 * No-argument callback that LoadDataFromDiskTask calls after its disk data has been merged.
 */
package com.sothree.umano.data;

public interface OnSyncFinishedListener {
    void onSyncFinished();
}
