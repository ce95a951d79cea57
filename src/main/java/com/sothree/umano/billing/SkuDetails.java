/*
 * Parses one entry of the store's DETAILS_LIST; BillingHelper files it in the inventory under its
 * SKU.
 */
package com.sothree.umano.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the store tells about an item for sale.
 */
public class SkuDetails {

    private final String sku;
    private final String title;

    SkuDetails(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        // A missing productId throws JSONException, which BillingHelper turns into -1002; a
        // missing title gives an empty string.
        sku = object.getString("productId");
        title = object.optString("title");
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }
}
