package com.sothree.umano.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * The items the user owns and the details of the items asked about, by SKU.
 */
public class IabInventory {

    final Map<String, Purchase> purchases = new HashMap<>();
    final Map<String, SkuDetails> skuDetails = new HashMap<>();

    /**
     * Null when the user does not own the item.
     */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }
}
