package com.sothree.umano.billing;

/**
 * Told when an inventory query has finished; the inventory is null when it failed.
 */
public interface SetupListener {
    void onSetupFinished(IabResult result, IabInventory inventory);
}
