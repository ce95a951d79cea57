/*
 * Checks that after sign-in, tracking one event leaves the signed-in user's email flag, premium
 * flag and app version among Mixpanel's super properties, which that library attaches to every
 * event it sends.
 */
package com.sothree.umano.util;

import static org.junit.Assert.assertEquals;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.sothree.umano.Host;
import com.sothree.umano.UmanoApplication;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(Host.Runner.class)
public class AnalyticsTest {
    @Rule
    public final Host.Backend backend = new Host.Backend();

    @Test
    public void theSignedInPersonsPropertiesGoWithEveryEvent() throws Exception {
        Host.signedIn("ann@example.com");
        UmanoApplication app = (UmanoApplication) RuntimeEnvironment.getApplication();
        MixpanelTracker.getInstance(app).track("settings.jingle", "from", "test");

        JSONObject properties = MixpanelAPI.getInstance(app, "YOUR_MIXPANEL_TOKEN").getSuperProperties();
        // The expected values say the signed-in user has an email and isn't premium, and that the
        // version carries an "android:" prefix.
        assertEquals("1", properties.getString("has_email"));
        assertEquals("0", properties.getString("premium"));
        assertEquals("android:" + UmanoApplication.getAppVersion(), properties.getString("client_version"));
    }
}
