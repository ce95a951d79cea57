package com.sothree.umano.billing;

/**
 * Told when a purchase flow has finished; the purchase is null unless it succeeded.
 */
public interface PurchaseListener {
    void onPurchaseFinished(IabResult result, Purchase purchase);
}
