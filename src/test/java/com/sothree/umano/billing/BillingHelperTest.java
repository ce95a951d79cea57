package com.sothree.umano.billing;

import com.sothree.umano.Host;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(Host.Runner.class)
public class BillingHelperTest {

    private static final String SKU = "premium_1m";

    private Application app;
    private BillingHelper helper;
    private IabResult result;
    private IabInventory inventory;
    private Purchase purchase;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        helper = new BillingHelper(app);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Plays the host: the store's billing service answers the bind. */
    private InAppBillingStandIn installStore() {
        InAppBillingStandIn store = new InAppBillingStandIn(app);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "InAppBillingService"), store);
        return store;
    }

    private void startSetup() {
        helper.startSetup(r -> result = r);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void queryInventory() {
        helper.queryInventoryAsync(true, new String[] {SKU}, (r, i) -> { result = r; inventory = i; });
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setupWithoutTheStoreReportsBillingUnavailable() {
        startSetup();

        assertEquals(3, result.getResponse());
        assertTrue(result.isFailure());
        assertFalse(helper.isSetupDone());
    }

    @Test
    public void inventoryShowsOnlyWhatTheUserBought() {
        InAppBillingStandIn store = installStore();
        startSetup();
        assertTrue(result.isSuccess());
        assertTrue(helper.isSetupDone());

        queryInventory();
        assertTrue(result.isSuccess());
        assertNull(inventory.getPurchase(SKU));

        helper.launchPurchaseFlow(Robolectric.setupActivity(Activity.class), SKU, "subs", 10001,
                (r, p) -> { }, "user-1");
        helper.handleActivityResult(10001, Activity.RESULT_OK, store.completePurchase(SKU, "user-1"));
        queryInventory();
        assertEquals(SKU, inventory.getPurchase(SKU).getSku());
        assertEquals("user-1", inventory.getPurchase(SKU).getDeveloperPayload());
    }

    @Test
    public void purchaseFlowEndsWithTheBuyScreensResult() {
        InAppBillingStandIn store = installStore();
        startSetup();
        Activity activity = Robolectric.setupActivity(Activity.class);

        helper.launchPurchaseFlow(activity, SKU, "subs", 10001, (r, p) -> { result = r; purchase = p; }, "user-1");
        assertEquals(10001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        assertFalse(helper.handleActivityResult(10002, Activity.RESULT_CANCELED, null));
        assertTrue(helper.handleActivityResult(10001, Activity.RESULT_CANCELED, null));
        assertEquals(-1005, result.getResponse());
        assertNull(purchase);
        // the flow is over: a second result is not the helper's
        assertFalse(helper.handleActivityResult(10001, Activity.RESULT_CANCELED, null));

        helper.launchPurchaseFlow(activity, SKU, "subs", 10001, (r, p) -> { result = r; purchase = p; }, "user-1");
        Intent bought = store.completePurchase(SKU, "user-1");
        assertTrue(helper.handleActivityResult(10001, Activity.RESULT_OK, bought));
        assertTrue(result.isSuccess());
        assertEquals(SKU, purchase.getSku());
        assertEquals("user-1", purchase.getDeveloperPayload());
        assertEquals(bought.getStringExtra("INAPP_PURCHASE_DATA"), purchase.getPurchaseData());
    }

    @Test
    public void disposeUnbindsAndEndsThePurchaseFlow() {
        installStore();
        startSetup();
        Activity activity = Robolectric.setupActivity(Activity.class);
        helper.launchPurchaseFlow(activity, SKU, "subs", 10001, (r, p) -> result = r, "user-1");

        helper.dispose();

        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertFalse(helper.isSetupDone());
        assertFalse(helper.handleActivityResult(10001, Activity.RESULT_CANCELED, null));
    }
}
