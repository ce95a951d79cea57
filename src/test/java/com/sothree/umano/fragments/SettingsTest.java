/*
 * Drives the settings screen against the backend. openSettings builds SettingsActivity and waits
 * for the fragment's swipe-refresh spinner to stop, which the tests use as the sign that the
 * server round trip has finished. tap finds a setting's row by its SettingKey and clicks it
 * through the ListView. These helpers are static and package-visible so other tests in this
 * package reuse them. The tests check that notification switches are saved on the server, and that
 * an admin login can point the API base URL at the dev server, after which the debug rows appear.
 */
package com.sothree.umano.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.sothree.umano.AppEnvironment;
import com.sothree.umano.Host;
import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.activities.SettingsActivity;
import com.sothree.umano.data.SettingItem;
import com.sothree.umano.data.SettingKey;
import com.sothree.umano.data.User;
import com.sothree.umano.network.ApiClient;
import com.sothree.umano.network.ApiEndpoint;
import com.sothree.umano.network.ApiRequest;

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
import org.robolectric.shadows.ShadowToast;

@RunWith(Host.Runner.class)
public class SettingsTest {
    @Rule
    public final Host.Backend backend = new Host.Backend();
    private UmanoApplication app;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh application, so the reference is taken again before every test.
        app = (UmanoApplication) RuntimeEnvironment.getApplication();
    }

    /** Opens the settings screen and waits for the user's settings to come from the server. */
    static SettingsFragment openSettings() throws Exception {
        // setup carries the activity to the resumed state, which starts the load of the user's
        // settings.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsFragment settings = (SettingsFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_settings);
        awaitServer(settings);
        return settings;
    }

    /**
     * The tests also call this after each tap, so a following tap or server read runs only once
     * the spinner has stopped.
     */
    static void awaitServer(SettingsFragment settings) throws Exception {
        // the layout's root (its id becomes the fragment's)
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) settings.getView();
        Host.waitFor(() -> !refresh.isRefreshing());
    }

    /**
     * This lists the SettingKey of each adapter row in order; every adapter item must be a
     * SettingItem or the cast fails.
     */
    private static List<SettingKey> rows(SettingsFragment settings) {
        List<SettingKey> keys = new ArrayList<>();
        ListAdapter adapter = settings.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            keys.add(((SettingItem) adapter.getItem(i)).getKey());
        }
        return keys;
    }

    /** The person taps the row of this setting. */
    static void tap(SettingsFragment settings, SettingKey key) {
        ListView list = settings.getListView();
        // indexOf returns -1 when the setting's row is hidden, and the assertion message then
        // names the missing key.
        int position = rows(settings).indexOf(key);
        assertTrue(key + " is not shown", position >= 0);
        // The adapter builds the clicked row's view, and the row's position is passed both as
        // position and as id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void notificationSwitchesAreSavedOnTheServer() throws Exception {
        Host.signedIn("ann@example.com");
        SettingsFragment settings = openSettings();

        tap(settings, SettingKey.DAILY_REMINDERS);
        awaitServer(settings);
        tap(settings, SettingKey.SUBMISSION_NOTIFICATIONS);
        awaitServer(settings);

        User saved = ApiClient.getInstance(app).execute(new ApiRequest(ApiEndpoint.USER_SELF_LOAD)).getUser();
        // After the two taps the server has daily and votes pushes off while comment pushes stay
        // on, so each tap flipped only its own switch.
        assertFalse(saved.isDailyPushes());
        assertFalse(saved.isVotesPushes());
        assertTrue(saved.isCommentPushes());
        // The local current user must match the saved copy.
        assertFalse(app.getCurrentUser().isDailyPushes());
        // friend activity comes from Facebook, which this person has not connected
        tap(settings, SettingKey.FRIEND_ACTIVITY);
        assertEquals(app.getString(R.string.facebook_please_login), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void adminSwitchesToTheDevServer() throws Exception {
        ApiClient client = ApiClient.getInstance(app);
        // Without Host.signedIn, the defaults and then the logged-in user are fetched and set by
        // hand through the same ApiClient.
        app.setDefaults(client.execute(new ApiRequest(ApiEndpoint.DEFAULTS_LOAD, null, null)).getDefaults());
        List<NameValuePair> login = new ArrayList<>();
        login.add(new BasicNameValuePair("email", "staff@clips.example"));
        login.add(new BasicNameValuePair("password", "staff-secret"));
        // USER_LOGIN takes the credentials as form name-value pairs.
        app.setCurrentUser(client.execute(new ApiRequest(ApiEndpoint.USER_LOGIN, null, login)).getUser());
        SettingsFragment settings = openSettings();
        // Before the switch, the send-logs debug row is not listed.
        assertFalse(rows(settings).contains(SettingKey.SEND_LOGS));

        // Tapping the debug-build row moves the API base to the backend's URL plus "/dev".
        tap(settings, SettingKey.ENABLE_DEBUG_BUILD);
        assertEquals(backend.server().url + "/dev", AppEnvironment.getApiBaseUrl());

        // back in the settings, the user comes from the dev server and the debug rows show
        settings = openSettings();
        // After reopening on the dev server, the send-logs row is listed.
        assertTrue(rows(settings).contains(SettingKey.SEND_LOGS));
    }
}
