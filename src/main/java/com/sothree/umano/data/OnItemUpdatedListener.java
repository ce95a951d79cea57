/*
 * Callback for an item update, carrying a batch id and the ClipNavigation that produced it.
 */
package com.sothree.umano.data;

public interface OnItemUpdatedListener {
    void onItemUpdated(int batchId, ClipNavigation source);
}
