/*
 * Exercises the premium purchase screen and the premium dialogs against the backend and a
 * billing-service object bound in setUp. A purchase goes through the action button and the plan
 * dialog. The test then calls onActivityResult directly with the request code the screen sent,
 * between pause and resume, as happens when the store's own screen covers the activity. One path
 * is cancelled and one is paid and then restored to the account. Other tests check the toast for a
 * refused referral code, and the expiry dialog and download offer that settings show to a user
 * stored locally with premium set.
 */
package com.sothree.umano.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingStandIn;
import com.sothree.umano.Host;
import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.activities.PremiumActivity;
import com.sothree.umano.data.SettingKey;
import com.sothree.umano.data.User;
import com.sothree.umano.dialog.PremiumEnrollDialog;
import com.sothree.umano.network.ApiClient;
import com.sothree.umano.network.ApiEndpoint;
import com.sothree.umano.network.ApiRequest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(Host.Runner.class)
public class PremiumTest {
    @Rule
    public final Host.Backend backend = new Host.Backend();
    private UmanoApplication app;
    private InAppBillingStandIn store;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh application, so the app and the bound service are set up again
        // before every test.
        app = (UmanoApplication) RuntimeEnvironment.getApplication();
        // the host binds the store's billing service for the app
        store = new InAppBillingStandIn(app);
        // Any bindService aimed at this component name receives the store object as its binder, so
        // the screen's billing calls reach it.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "InAppBillingService"), store);
    }

    /**
     * This returns null when the view is missing or hidden, so a waitFor comparing against an
     * expected string keeps polling instead of throwing.
     */
    private static String text(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown() ? ((TextView) view).getText().toString() : null;
    }

    /** Taps the action button, then the only plan the plan dialog offers. */
    private static void buy(PremiumActivity screen) {
        screen.findViewById(R.id.btn_action).performClick();
        // The latest dialog is the plan dialog just opened, and its OK button picks its single
        // plan.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        // The screen must have launched a purchase through an intent sender with request code
        // 10001, the same code the tests pass back to onActivityResult.
        assertEquals(10001, shadowOf(screen).getLastIntentSenderRequest().requestCode);
    }

    @Test
    public void unpaidFlowEndsUnpaidAndAPurchaseIsRestoredToTheAccount() throws Exception {
        User user = Host.signedIn("ann@example.com");
        ActivityController<PremiumActivity> controller = Robolectric.buildActivity(PremiumActivity.class).setup();
        PremiumActivity screen = controller.get();
        String getPremium = app.getString(R.string.lbl_buy_premium);
        // Tapping before the button shows the buy label would test a screen that is not ready.
        Host.waitFor(() -> getPremium.equals(text(screen, R.id.btn_action)));

        // the store's screen is left without paying
        buy(screen);
        // Pausing before delivering the result and resuming after it mirrors the order the
        // platform uses when the store's screen returns.
        controller.pause();
        // A cancelled result carries no data, so null is passed.
        screen.onActivityResult(10001, Activity.RESULT_CANCELED, null);
        controller.resume();
        // After the cancel the button offers the purchase again and the local user stays unpaid.
        Host.waitFor(() -> getPremium.equals(text(screen, R.id.btn_action)));
        assertFalse(app.getCurrentUser().isPremium());

        // paid: the purchase is found and restored to the account
        buy(screen);
        controller.pause();
        // completePurchase records a premium_monthly purchase tied to the user's mongo id and
        // returns the result data the screen reads.
        screen.onActivityResult(10001, Activity.RESULT_OK, store.completePurchase("premium_monthly", user.getMongoId()));
        controller.resume();
        // With a purchase in the store but none on the account, the button switches to the restore
        // label; the next tap sends the restore.
        Host.waitFor(() -> app.getString(R.string.lbl_premium_restore).equals(text(screen, R.id.btn_action)));
        screen.findViewById(R.id.btn_action).performClick();
        Host.waitFor(() -> app.getCurrentUser().isPremium());
        Host.waitFor(() -> screen.findViewById(R.id.has_premium_layout).isShown());
        // The premium layout shows the account email in upper case.
        assertEquals("ANN@EXAMPLE.COM", text(screen, R.id.lbl_premium_email));
        // A fresh self-load from the server confirms the restore reached the account, not just the
        // local user.
        assertTrue(ApiClient.getInstance(app).execute(new ApiRequest(ApiEndpoint.USER_SELF_LOAD)).getUser().isPremium());
    }

    @Test
    public void aRefusedCodeShowsTheServersReason() throws Exception {
        Host.signedIn("ann@example.com");
        PremiumActivity screen = Robolectric.buildActivity(PremiumActivity.class).setup().get();

        // The referral menu item opens a dialog for entering a code.
        shadowOf(screen).clickMenuItem(R.id.menu_item_referral);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.lbl_referral_code)).setText("NOPE42");
        dialog.findViewById(R.id.btn_ok).performClick();

        String unknown = app.getString(R.string.error_redeem_failed_invalid_code);
        // The server's refusal surfaces as the invalid-code toast, and the account stays unpaid.
        Host.waitFor(() -> unknown.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(app.getCurrentUser().isPremium());
    }

    @Test
    public void lapsedPremiumIsToldAndDownloadsOfferPremium() throws Exception {
        User user = Host.signedIn("ann@example.com");
        // stored on an earlier day, while the subscription still ran
        JSONObject stored = new JSONObject(user.toString()).put("premium", true);
        app.setCurrentUser(User.fromJson(stored));

        // openSettings comes from the test class in the same package; it waits for the server
        // load, after which the expiry dialog is the latest dialog.
        SettingsFragment settings = SettingsTest.openSettings();
        Dialog expired = ShadowDialog.getLatestDialog();
        assertTrue(expired instanceof PremiumEnrollDialog);
        assertEquals(app.getString(R.string.dialog_premium_expired_title),
                ((TextView) expired.findViewById(R.id.lbl_dialog_header)).getText().toString());
        // Cancelling the expiry dialog clears the way for the settings row tap.
        expired.findViewById(R.id.btn_cancel).performClick();

        // For a user without premium, tapping the download-playlist row shows an offer dialog
        // instead of turning downloads on.
        SettingsTest.tap(settings, SettingKey.DOWNLOAD_PLAYLIST);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.lbl_premium_offline_downloading_header),
                ((TextView) offer.findViewById(R.id.lbl_dialog_header)).getText().toString());
        offer.findViewById(R.id.btn_learn_more).performClick();
        assertEquals(PremiumActivity.class.getName(),
                shadowOf(settings.getActivity()).getNextStartedActivity().getComponent().getClassName());
        // The download flag stays off, so the offer did not switch downloads on.
        assertFalse(app.getFlag("UmanoDownloadPlaylist"));
    }
}
