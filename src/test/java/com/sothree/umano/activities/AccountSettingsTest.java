package com.sothree.umano.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.facebook.Session;
import com.sothree.umano.Host;
import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.data.SettingItem;
import com.sothree.umano.data.SettingKey;
import com.sothree.umano.data.User;
import com.sothree.umano.fragments.MainPagerFragment;
import com.sothree.umano.fragments.NotificationsFragment;
import com.sothree.umano.fragments.SettingsFragment;
import com.sothree.umano.network.ApiClient;
import com.sothree.umano.network.ApiEndpoint;
import com.sothree.umano.network.ApiRequest;
import com.sothree.umano.network.ApiResponse;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(Host.Runner.class)
public class AccountSettingsTest {
    @Rule
    public final Host.Backend backend = new Host.Backend();
    private UmanoApplication app;

    @Before
    public void setUp() throws Exception {
        // Host.Runner clears the app's static state after each test, so every test starts from a
        // new application.
        app = (UmanoApplication) RuntimeEnvironment.getApplication();
    }

    /** The home screen's third tab. */
    private static NotificationsFragment moreTab(HomeActivity home) {
        // Finds the tab by its type rather than its position, among the child fragments of the
        // pager in main_container. It throws when no NotificationsFragment has been added.
        MainPagerFragment tabs = (MainPagerFragment) home.getSupportFragmentManager().findFragmentById(R.id.main_container);
        for (Fragment tab : tabs.getChildFragmentManager().getFragments()) {
            if (tab instanceof NotificationsFragment) {
                return (NotificationsFragment) tab;
            }
        }
        throw new AssertionError("no notifications tab");
    }

    @Test
    public void logsOutFromSettingsBackToTheIntro() throws Exception {
        Host.signedIn("ann@example.com");
        // Signing in adds one account of the app's type. This makes the later count of 0 show that
        // logging out removed it.
        assertEquals(1, AccountManager.get(app).getAccountsByType("com.sothree.umano").length);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Clears the intents started while home was set up, so the next read returns the settings
        // intent.
        shadowOf(home).clearNextStartedActivities();
        // The menu click is delivered directly to the fragment, with no menu shown.
        moreTab(home).onMenuItemClick(new RoboMenuItem(R.id.menu_item_settings));
        ShadowActivity.IntentForResult toSettings = shadowOf(home).getNextStartedActivityForResult();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, toSettings.intent).setup().get();

        settings.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_logout));
        assertTrue(settings.isFinishing());
        // Hands home the result that settings finished with, as the system would do when settings
        // closes.
        shadowOf(home).receiveResult(toSettings.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        Host.waitFor(() -> app.getCurrentUser() == null);
        assertEquals(0, AccountManager.get(app).getAccountsByType("com.sothree.umano").length);
        // The logout result ends home and opens the intro in its place.
        assertTrue(home.isFinishing());
        assertEquals(StartupActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /** Taps the settings row with this key. */
    private static void tap(SettingsActivity settings, SettingKey key) {
        // Finds the first row whose item has this key and clicks it with a freshly built row view,
        // its position and its id. It throws when no row has the key.
        SettingsFragment fragment = (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.fragment_settings);
        ListView list = fragment.getListView();
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (((SettingItem) rows.getItem(i)).getKey() == key) {
                list.performItemClick(rows.getView(i, null, list), i, rows.getItemId(i));
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    /** The title of the settings row with this key. */
    private static String row(SettingsActivity settings, SettingKey key) {
        // Returns the row's name, or null when no row has this key.
        ListAdapter rows = ((SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.fragment_settings)).getListAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (((SettingItem) rows.getItem(i)).getKey() == key) {
                return ((SettingItem) rows.getItem(i)).getName();
            }
        }
        return null;
    }

    @Test
    public void editsTheProfileWithANewPhoto() throws Exception {
        // Another account is registered first. The first attempt below expects its username to be
        // refused as taken.
        SignInTest.registered("bob@example.com");
        Host.signedIn("ann@example.com");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        tap(settings, SettingKey.EDIT_PROFILE);
        Intent intent = shadowOf(settings).getNextStartedActivityForResult().intent;
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class, intent).setup().get();
        // The name field starts with the signed-in user's name.
        assertEquals("Ann Reader", ((android.widget.EditText) edit.findViewById(R.id.text_name)).getText().toString());

        edit.findViewById(R.id.image).performClick();
        // Tapping the image starts a picker for a result. The test answers it as the picker would,
        // with RESULT_OK and a photo URI.
        Intent picker = shadowOf(edit).getNextStartedActivityForResult().intent;
        shadowOf(edit).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(SignUpTest.galleryPhoto()));
        SignInTest.type(edit, R.id.text_username, "bob");
        SignInTest.type(edit, R.id.text_link, "https://ann.example.com");
        SignInTest.type(edit, R.id.text_bio, "Reads the news on the way to work.");
        edit.findViewById(R.id.btn_done).performClick();
        // The first save is refused with a toast, and the screen stays open for another try.
        Host.waitFor(() -> "This username is taken.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(edit.isFinishing());

        SignInTest.type(edit, R.id.text_username, "annie");
        edit.findViewById(R.id.btn_done).performClick();
        // The screen finishes only after a save succeeds. The current user then holds the new
        // values.
        Host.waitFor(edit::isFinishing);
        User user = app.getCurrentUser();
        assertEquals("annie", user.getProfileId());
        assertEquals("https://ann.example.com", user.getWebsite());
        assertEquals("Reads the news on the way to work.", user.getDescription());
        // The uploaded photo becomes the user's image; only the end of its URL is checked.
        assertTrue(user.getImageUrl().endsWith("/image/1"));
    }

    @Test
    public void changesThePassword() throws Exception {
        Host.signedIn("ann@example.com");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        tap(settings, SettingKey.CHANGE_PASSWORD);
        Intent intent = shadowOf(settings).getNextStartedActivityForResult().intent;
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class, intent).setup().get();

        SignInTest.type(change, R.id.text_password, "better-secret");
        SignInTest.type(change, R.id.text_repeat_password, "better-secrte");
        change.findViewById(R.id.btn_done).performClick();
        // The toast is checked without waiting: the mismatch is caught before any request is sent.
        assertEquals("Passwords must match", ShadowToast.getTextOfLatestToast());

        SignInTest.type(change, R.id.text_repeat_password, "better-secret");
        change.findViewById(R.id.btn_done).performClick();
        Host.waitFor(change::isFinishing);
        assertEquals(change.getString(R.string.toast_password_changed), ShadowToast.getTextOfLatestToast());
        // Logging in with the new password through the API client returns the same user. This
        // shows that the change reached the backend and not only the app.
        List<NameValuePair> login = new ArrayList<>();
        login.add(new BasicNameValuePair("email", "ann@example.com"));
        login.add(new BasicNameValuePair("password", "better-secret"));
        ApiResponse response = ApiClient.getInstance(app).execute(new ApiRequest(ApiEndpoint.USER_LOGIN, null, login));
        assertEquals(app.getCurrentUser().getMongoId(), response.getUser().getMongoId());
    }

    @Test
    public void linksAndUnlinksFacebookAndGooglePlus() throws Exception {
        Host.signedIn("ann@example.com");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("Connect with Facebook", row(settings, SettingKey.FACEBOOK_CONNECTED));
        assertEquals("Connect with Google+", row(settings, SettingKey.GOOGLE_CONNECTED));

        tap(settings, SettingKey.FACEBOOK_CONNECTED);
        // Linking happens in the background; the row is read only after the user holds the linked
        // id.
        Host.waitFor(() -> app.getCurrentUser().hasUserId());
        assertTrue(Session.getActiveSession().isOpened());
        assertTrue(row(settings, SettingKey.FACEBOOK_CONNECTED).startsWith("Connected: "));
        tap(settings, SettingKey.GOOGLE_CONNECTED);
        Host.waitFor(() -> app.getCurrentUser().hasGaiaId());
        assertEquals("Connected: Google User", row(settings, SettingKey.GOOGLE_CONNECTED));

        // Tapping a linked row opens a confirm dialog, and its OK button unlinks the account.
        tap(settings, SettingKey.FACEBOOK_CONNECTED);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        Host.waitFor(() -> !app.getCurrentUser().hasUserId());
        // Unlinking also closes and clears the active session.
        assertNull(Session.getActiveSession());
        assertEquals("Connect with Facebook", row(settings, SettingKey.FACEBOOK_CONNECTED));
        tap(settings, SettingKey.GOOGLE_CONNECTED);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        Host.waitFor(() -> !app.getCurrentUser().hasGaiaId());
        assertFalse(settings.getContentFragment().isConnected());
        assertEquals("Connect with Google+", row(settings, SettingKey.GOOGLE_CONNECTED));
    }

    @Test
    public void connectsFacebookFromTheNotificationsCard() throws Exception {
        Host.signedIn("ann@example.com");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View card = moreTab(home).getView().findViewById(R.id.btn_connect_facebook);
        // The card is shown only after the tab has loaded, so the test waits before clicking it.
        Host.waitFor(card::isShown);
        shadowOf(home).clearNextStartedActivities();
        card.performClick();
        Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();

        // The settings screen opened from the card starts linking by itself, with no row tapped.
        Host.waitFor(() -> app.getCurrentUser().hasUserId());
        assertTrue(row(settings, SettingKey.FACEBOOK_CONNECTED).startsWith("Connected: "));
    }
}
