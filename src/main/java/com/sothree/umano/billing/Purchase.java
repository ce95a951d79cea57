package com.sothree.umano.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: its JSON data and the store's signature of that data, both
 * kept as given so the server can check them.
 */
public class Purchase {

    private final String purchaseData;
    private final String signature;
    private final String sku;
    private final String developerPayload;

    Purchase(String purchaseData, String signature) throws JSONException {
        JSONObject json = new JSONObject(purchaseData);
        this.purchaseData = purchaseData;
        this.signature = signature;
        this.sku = json.getString("productId");
        this.developerPayload = json.optString("developerPayload", null);
    }

    public String getSku() {
        return sku;
    }

    public String getPurchaseData() {
        return purchaseData;
    }

    public String getSignature() {
        return signature;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
