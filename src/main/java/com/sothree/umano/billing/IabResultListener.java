package com.sothree.umano.billing;

/**
 * Told when the billing setup has finished, successfully or not.
 */
public interface IabResultListener {
    void onResult(IabResult result);
}
