/*
 * Binds to the store's billing service and turns its Bundle answers into IabResult codes for the
 * listeners. startSetup has to run first: its connection fills the service field and sets
 * setupDone, and until both are there, inventory queries and purchase flows report billing
 * unavailable. queryInventoryAsync pages through the owned subscriptions and can add SKU details
 * into one IabInventory. launchPurchaseFlow keeps the request code and listener, so the later
 * handleActivityResult can match the result and report it once. dispose clears this state and
 * unbinds.
 */
package com.sothree.umano.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Talks to the store's in-app billing service (version 3): setup, the inventory of subscriptions,
 * the purchase flow and its activity result. The purchase's data and signature are handed on as
 * the store gave them; the server checks them.
 */
public class BillingHelper {

    private static final String TAG = "BillingHelper";
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_SUBS = "subs";

    /**
     * Codes 0 and 3 come from the store; the negative codes are produced only by this helper.
     */
    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_REMOTE_EXCEPTION = -1001;
    private static final int RESULT_BAD_RESPONSE = -1002;
    private static final int RESULT_SEND_INTENT_FAILED = -1004;
    private static final int RESULT_USER_CANCELLED = -1005;
    private static final int RESULT_UNKNOWN_PURCHASE_RESPONSE = -1006;

    private final Context context;
    private boolean debugLogging;
    /**
     * Set only when isBillingSupported answers 0; queryPurchases and launchPurchaseFlow check it.
     */
    private boolean setupDone;
    /**
     * Records whether bindService succeeded, so dispose unbinds only a connection that was made.
     */
    private boolean bound;
    /**
     * Written by the connection callbacks and nulled on disconnect; readers copy it into a local
     * first.
     */
    private IInAppBillingService service;
    private ServiceConnection connection;

    /**
     * Together with purchaseListener, remembers the one purchase flow in progress; a new launch
     * overwrites both.
     */
    private int purchaseRequestCode;
    private PurchaseListener purchaseListener;

    public BillingHelper(Context context) {
        // Only the application context is kept, so binding and unbinding do not tie the helper to
        // an activity that may be destroyed.
        this.context = context.getApplicationContext();
    }

    public void setDebugLogging(boolean debugLogging) {
        this.debugLogging = debugLogging;
    }

    public boolean isSetupDone() {
        return setupDone;
    }

    /**
     * Binds to the store's billing service and checks that it sells subscriptions. Without a store
     * the listener gets billing unavailable.
     */
    public void startSetup(final IabResultListener listener) {
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                // Stays 3, billing unavailable, when the binder yields no interface.
                int response = RESULT_BILLING_UNAVAILABLE;
                if (service != null) {
                    try {
                        response = service.isBillingSupported(API_VERSION, context.getPackageName(),
                                ITEM_TYPE_SUBS);
                    } catch (RemoteException e) {
                        response = RESULT_REMOTE_EXCEPTION;
                    }
                }
                // Any code but 0, including -1001 from a failed call, leaves setup marked not
                // done.
                setupDone = response == RESULT_OK;
                log("Setup finished: " + response);
                listener.onResult(new IabResult(response));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        };
        // With the package set explicitly, the bind resolves only to a service in the store app's
        // package.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        // When bindService returns false the connection callbacks do not run, so the listener is
        // told here instead.
        if (!bound) {
            log("Billing service unavailable.");
            listener.onResult(new IabResult(RESULT_BILLING_UNAVAILABLE));
        }
    }

    /**
     * Asks the store, off the main thread, which subscriptions the user owns and, if asked, the
     * details of the given SKUs; the listener is told on the main thread.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final String[] skus,
                                    final SetupListener listener) {
        new AsyncTask<Void, Void, IabInventory>() {
            // Written in doInBackground and read in onPostExecute, which AsyncTask runs on the
            // main thread afterwards.
            private int response;

            @Override
            protected IabInventory doInBackground(Void... params) {
                IabInventory inventory = new IabInventory();
                response = queryPurchases(inventory);
                // SKU details are fetched only when the purchase query succeeded and details were
                // asked for; a null skus array skips them without error.
                if (response == RESULT_OK && querySkuDetails && skus != null) {
                    response = querySkuDetails(skus, inventory);
                }
                // Any failure discards the partial inventory, so the listener gets null with the
                // failing code.
                return response == RESULT_OK ? inventory : null;
            }

            @Override
            protected void onPostExecute(IabInventory inventory) {
                log("Inventory query finished: " + response);
                listener.onSetupFinished(new IabResult(response), inventory);
            }
        }.execute();
    }

    private int queryPurchases(IabInventory inventory) {
        // Local copy, because onServiceDisconnected may null the field while this runs on the
        // background thread.
        IInAppBillingService service = this.service;
        if (!setupDone || service == null) {
            return RESULT_BILLING_UNAVAILABLE;
        }
        // A null token asks for the first page; each page's INAPP_CONTINUATION_TOKEN asks for the
        // next, until none is given. With pages holding A,B and then C, the loop runs twice and
        // the inventory holds all three.
        String continuationToken = null;
        try {
            do {
                Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(),
                        ITEM_TYPE_SUBS, continuationToken);
                int response = getResponseCode(owned);
                if (response != RESULT_OK) {
                    return response;
                }
                ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // The two lists are matched by index, so a missing list or a length mismatch
                // rejects the whole answer as -1002.
                if (data == null || signatures == null || data.size() != signatures.size()) {
                    return RESULT_BAD_RESPONSE;
                }
                for (int i = 0; i < data.size(); i++) {
                    Purchase purchase = new Purchase(data.get(i), signatures.get(i));
                    // Keyed by SKU, so a second purchase with the same SKU replaces the first.
                    inventory.purchases.put(purchase.getSku(), purchase);
                }
                continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
            } while (continuationToken != null);
        } catch (RemoteException e) {
            return RESULT_REMOTE_EXCEPTION;
        } catch (JSONException e) {
            return RESULT_BAD_RESPONSE;
        }
        return RESULT_OK;
    }

    private int querySkuDetails(String[] skus, IabInventory inventory) {
        IInAppBillingService service = this.service;
        // No setupDone check here: this runs only after queryPurchases has returned 0, which needs
        // it.
        if (service == null) {
            return RESULT_BILLING_UNAVAILABLE;
        }
        Bundle query = new Bundle();
        // The array is copied into an ArrayList because the Bundle key takes a list.
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(Arrays.asList(skus)));
        try {
            Bundle details = service.getSkuDetails(API_VERSION, context.getPackageName(),
                    ITEM_TYPE_SUBS, query);
            int response = getResponseCode(details);
            if (response != RESULT_OK) {
                return response;
            }
            ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
            if (list == null) {
                return RESULT_BAD_RESPONSE;
            }
            for (String json : list) {
                SkuDetails skuDetails = new SkuDetails(json);
                inventory.skuDetails.put(skuDetails.getSku(), skuDetails);
            }
        } catch (RemoteException e) {
            return RESULT_REMOTE_EXCEPTION;
        } catch (JSONException e) {
            return RESULT_BAD_RESPONSE;
        }
        return RESULT_OK;
    }

    /**
     * Starts the store's buy screen for the SKU; its result comes back to the activity under
     * requestCode and is to be passed to handleActivityResult.
     */
    public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
                                   PurchaseListener listener, String developerPayload) {
        IInAppBillingService service = this.service;
        if (!setupDone || service == null) {
            listener.onPurchaseFinished(new IabResult(RESULT_BILLING_UNAVAILABLE), null);
            return;
        }
        int response;
        try {
            Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, itemType,
                    developerPayload);
            response = getResponseCode(buy);
            PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
            // Both a 0 code and an intent are needed; a 0 code with no BUY_INTENT becomes -1002
            // below.
            if (response == RESULT_OK && buyIntent != null) {
                // Stored before the screen starts, so handleActivityResult can recognise the
                // result when it comes back.
                purchaseRequestCode = requestCode;
                purchaseListener = listener;
                // Empty fill-in intent and zero flags, so the buy intent is sent as the store
                // built it.
                activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode,
                        new Intent(), 0, 0, 0);
                return;
            }
            if (response == RESULT_OK) {
                response = RESULT_BAD_RESPONSE;
            }
        } catch (RemoteException e) {
            response = RESULT_REMOTE_EXCEPTION;
        } catch (IntentSender.SendIntentException e) {
            // The listener was stored just before the send failed; clearing it makes a later
            // result with the same code return false, and the failure is reported directly below.
            purchaseListener = null;
            response = RESULT_SEND_INTENT_FAILED;
        }
        log("Purchase flow not started: " + response);
        listener.onPurchaseFinished(new IabResult(response), null);
    }

    /**
     * Returns false when the result is not the purchase flow's; otherwise tells its listener.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A different request code, or no flow pending, leaves the result to the caller.
        if (requestCode != purchaseRequestCode || purchaseListener == null) {
            return false;
        }
        PurchaseListener listener = purchaseListener;
        // Cleared before notifying, so each purchase flow reports at most once, even if the
        // listener starts another.
        purchaseListener = null;

        int response;
        Purchase purchase = null;
        // Cancellation maps to -1005 without reading data or its extras.
        if (resultCode == Activity.RESULT_CANCELED) {
            response = RESULT_USER_CANCELLED;
        } else if (resultCode != Activity.RESULT_OK || data == null) {
            response = RESULT_UNKNOWN_PURCHASE_RESPONSE;
        } else {
            // An absent RESPONSE_CODE counts as 0 here, so success then rests on both extras being
            // present and parseable.
            response = getResponseCode(data.getExtras());
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (response == RESULT_OK) {
                try {
                    // Missing data or signature, or JSON without productId, gives no purchase and
                    // turns a 0 code into -1002.
                    purchase = purchaseData == null || signature == null ? null
                            : new Purchase(purchaseData, signature);
                } catch (JSONException e) {
                    purchase = null;
                }
                if (purchase == null) {
                    response = RESULT_BAD_RESPONSE;
                }
            }
        }
        log("Purchase finished: " + response);
        listener.onPurchaseFinished(new IabResult(response), purchase);
        return true;
    }

    /**
     * Unbinds from the store; the helper is not to be used afterwards.
     */
    public void dispose() {
        // Clearing setupDone first makes later queries and purchases report billing unavailable
        // instead of using the old service.
        setupDone = false;
        purchaseListener = null;
        if (bound) {
            // Unbinding does not call onServiceDisconnected, so the service field is nulled by
            // hand below.
            context.unbindService(connection);
            bound = false;
        }
        service = null;
    }

    /**
     * The store leaves the code out when it is 0 and may give it as an Integer or a Long.
     */
    private static int getResponseCode(Bundle bundle) {
        // A null Bundle, as when the result intent has no extras, counts as -1002.
        if (bundle == null) {
            return RESULT_BAD_RESPONSE;
        }
        Object code = bundle.get("RESPONSE_CODE");
        // Integer 7 and Long 7L both give 7; a missing key, or a value that is not a Number, gives
        // 0.
        return code instanceof Number ? ((Number) code).intValue() : RESULT_OK;
    }

    private void log(String message) {
        // Silent unless setDebugLogging(true) was called.
        if (debugLogging) {
            Log.d(TAG, message);
        }
    }
}
