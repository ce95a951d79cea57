/*
 * Checks that the settings menu's send-feedback item starts a chooser that wraps an email intent.
 * The test signs a user in, builds the settings activity through its whole lifecycle and clicks
 * the menu item. It then unwraps the started chooser and checks the inner send intent's action,
 * type, recipient and body.
 */
package com.sothree.umano.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sothree.umano.Host;
import com.sothree.umano.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(Host.Runner.class)
public class FeedbackTest {
    @Rule
    public final Host.Backend backend = new Host.Backend();

    @Test
    public void feedbackFromSettingsOpensAnEmailToSupport() throws Exception {
        Host.signedIn("ann@example.com");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        shadowOf(settings).clickMenuItem(R.id.menu_item_send_feedback);

        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual send intent in its EXTRA_INTENT extra, so every email
        // check below reads that inner intent and not the chooser itself.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("message/rfc822", email.getType());
        assertArrayEquals(new String[] {"support@app.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("Version Name: 1.0"));
    }
}
