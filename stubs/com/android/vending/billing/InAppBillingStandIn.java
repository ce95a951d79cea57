// Stand-in for the app store's in-app billing service (IAB v3; billing service, not rebuilt): the
// store's side, which the host binds for the app. It answers unpaid: billing is supported, the SKUs
// asked for have a plain title and price, and a buy intent opens the store's screen, which only the
// host can complete; nothing completes it here, so a purchase flow ends unpaid. Only a test's own
// call to completePurchase records a purchase (with an empty signature: no key is made); then
// getPurchases lists it and isRecordedPurchase knows its data.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class InAppBillingStandIn extends IInAppBillingService.Stub {

    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_DEVELOPER_ERROR = 5;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;

    /** The purchase data of every purchase recorded by completePurchase in this process. */
    private static final List<String> recordedPurchaseData = new ArrayList<String>();

    private final Context context;
    /** The purchases this store side recorded: package, SKU, type and purchase data each. */
    private final List<String[]> purchases = new ArrayList<String[]>();
    /** The package and type of each SKU whose buy intent was handed out. */
    private final Map<String, String[]> purchaseFlows = new HashMap<String, String[]>();

    public InAppBillingStandIn(Context context) {
        this.context = context;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && ("subs".equals(type) || "inapp".equals(type)) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle answer = new Bundle();
        ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus == null) {
            answer.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
            return answer;
        }
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skus) {
            details.add(json("productId", sku, "type", type, "price", "$1.99", "title", sku, "description", sku));
        }
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        if (isBillingSupported(apiVersion, packageName, type) != RESULT_OK) {
            answer.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
            return answer;
        }
        if (findPurchase(packageName, sku, type) != null) {
            answer.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
            return answer;
        }
        synchronized (purchaseFlows) {
            purchaseFlows.put(sku, new String[] {packageName, type});
        }
        Intent storeScreen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
                .putExtra("packageName", packageName).putExtra("sku", sku).putExtra("type", type)
                .putExtra("developerPayload", developerPayload);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, sku.hashCode(), storeScreen, flags));
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        synchronized (purchases) {
            for (String[] purchase : purchases) {
                if (purchase[0].equals(packageName) && purchase[2].equals(type)) {
                    skus.add(purchase[1]);
                    data.add(purchase[3]);
                    signatures.add("");
                }
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        answer.putString("INAPP_CONTINUATION_TOKEN", null);
        return answer;
    }

    /**
     * Test only: the store's screen for the SKU completes paid. Records the purchase and returns the
     * result data the screen would hand back, with an empty signature.
     */
    public Intent completePurchase(String sku, String developerPayload) {
        String[] flow;
        synchronized (purchaseFlows) {
            flow = purchaseFlows.remove(sku);
        }
        if (flow == null) {
            throw new IllegalStateException("No purchase flow was started for " + sku);
        }
        String purchaseData = json("orderId", "GPA." + UUID.randomUUID(), "packageName", flow[0], "productId", sku,
                "purchaseTime", System.currentTimeMillis(), "purchaseState", 0, "developerPayload", developerPayload,
                "purchaseToken", UUID.randomUUID().toString());
        synchronized (purchases) {
            purchases.add(new String[] {flow[0], sku, flow[1], purchaseData});
        }
        synchronized (recordedPurchaseData) {
            recordedPurchaseData.add(purchaseData);
        }
        return new Intent().putExtra("RESPONSE_CODE", RESULT_OK).putExtra("INAPP_PURCHASE_DATA", purchaseData)
                .putExtra("INAPP_DATA_SIGNATURE", "");
    }

    /** Whether completePurchase recorded a purchase with exactly this data. */
    public static boolean isRecordedPurchase(String purchaseData) {
        synchronized (recordedPurchaseData) {
            return recordedPurchaseData.contains(purchaseData);
        }
    }

    private String[] findPurchase(String packageName, String sku, String type) {
        synchronized (purchases) {
            for (String[] purchase : purchases) {
                if (purchase[0].equals(packageName) && purchase[1].equals(sku) && purchase[2].equals(type)) {
                    return purchase;
                }
            }
        }
        return null;
    }

    private static String json(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        try {
            for (int n = 0; n < keysAndValues.length; n += 2) {
                object.put((String) keysAndValues[n], keysAndValues[n + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object.toString();
    }
}
