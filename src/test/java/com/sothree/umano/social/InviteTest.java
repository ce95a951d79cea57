/*
 * Checks that inviting from the Me tab's menu hands the referral code to a share app, and that
 * only the first invite sent is recorded at the server. invite drives the menu item and the
 * dialog's button, then returns the share request that home started. shareAppSends plays the share
 * app's turn: it stops home, delivers RESULT_OK, then restarts and resumes home, the order of
 * lifecycle calls a real switch of apps gives.
 */
package com.sothree.umano.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;

import com.sothree.umano.Host;
import com.sothree.umano.R;
import com.sothree.umano.activities.HomeActivity;
import com.sothree.umano.data.User;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(Host.Runner.class)
public class InviteTest {
    @Rule
    public final Host.Backend backend = new Host.Backend();

    /** The invite item of the Me tab's menu and the invite dialog's button: the referral code goes to a share app. */
    private static ShadowActivity.IntentForResult invite(HomeActivity home) {
        Toolbar account = (Toolbar) Host.visible(home, R.id.account_toolbar);
        // Asserting visibility first makes a hidden invite item fail the test rather than being
        // triggered by code.
        assertTrue(account.getMenu().findItem(R.id.menu_item_invite).isVisible());
        account.getMenu().performIdentifierAction(R.id.menu_item_invite, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_invite).performClick();
        return shadowOf(home).getNextStartedActivityForResult();
    }

    /** The share app the user picked takes over the screen, sends, and hands back. */
    private static void shareAppSends(ActivityController<HomeActivity> controller, ShadowActivity.IntentForResult share) {
        controller.pause().stop();
        // The result is delivered while home is stopped, before it restarts, as happens on a
        // device.
        shadowOf(controller.get()).receiveResult(share.intent, Activity.RESULT_OK, new Intent());
        controller.restart().start().resume();
    }

    @Test
    public void theFirstInviteSentIsRecordedAtTheServer() throws Exception {
        User user = Host.signedIn("ann@example.com");
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        Host.idle();

        ShadowActivity.IntentForResult share = invite(home);
        // Checks the request code the result comes back under, that the intent is a send, and that
        // its text carries this user's referral code.
        assertEquals(1239, share.requestCode);
        assertEquals(Intent.ACTION_SEND, share.intent.getAction());
        assertTrue(share.intent.getStringExtra(Intent.EXTRA_TEXT).contains(user.getReferralCode()));
        shareAppSends(controller, share);
        // The record is sent in the background, so the test waits for the server's count for this
        // user to reach 1.
        Host.waitFor(() -> backend.server().invitesOf("ann@example.com") == 1);

        // later invites are not recorded again: no request is made
        shareAppSends(controller, invite(home));
        // The test reads an absent loader 1002 as proof that no record request was started for the
        // second invite, and the server count stays at 1.
        assertNull(home.getSupportLoaderManager().getLoader(1002));
        assertEquals(1, backend.server().invitesOf("ann@example.com"));
    }
}
