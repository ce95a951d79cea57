/*
 * Checks that BillingHelper setup, run under Robolectric where no store service is present, fails
 * and reports that through its setup callback.
 */
package com.sothree.umano.billing;

import com.sothree.umano.Host;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(Host.Runner.class)
public class BillingHelperTest {

    private Application app;
    private BillingHelper helper;
    private IabResult result;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        helper = new BillingHelper(app);
        // AsyncTask work runs inline on the calling thread, so setup work finishes during
        // startSetup.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private void startSetup() {
        helper.startSetup(r -> result = r);
        // Idling the main looper delivers any posted callback, so result is set before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setupWithoutTheStoreReportsBillingUnavailable() {
        startSetup();

        // The test expects response code 3, a failure, and setup not marked done.
        assertEquals(3, result.getResponse());
        assertTrue(result.isFailure());
        assertFalse(helper.isSetupDone());
    }
}
