/*
 * Checks that when the installed version is below the minimum the server asks for, opening home
 * shows the update dialog and its OK button opens the app's store page. The test lowers the
 * installed versionName, signs in and marks the welcome as done at the server, so home starts as
 * it would for a returning user. It then builds HomeActivity and reads the latest dialog.
 */
package com.sothree.umano.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.sothree.umano.Host;
import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.activities.HomeActivity;
import com.sothree.umano.data.User;
import com.sothree.umano.network.ApiClient;
import com.sothree.umano.network.ApiEndpoint;
import com.sothree.umano.network.ApiRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(Host.Runner.class)
public class AppRaterTest {
    @Rule
    public final Host.Backend backend = new Host.Backend();

    @Test
    public void anAppOlderThanTheServersMinimumSendsThePersonToTheStore() throws Exception {
        UmanoApplication app = (UmanoApplication) RuntimeEnvironment.getApplication();
        // the device still has an old version of the app installed
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9";
        User user = Host.signedIn("ann@example.com");
        // the person finished the welcome before, as onboarding tells the server
        List<NameValuePair> welcomed = new ArrayList<>();
        welcomed.add(new BasicNameValuePair("warm_welcome_completed", "1"));
        // The user returned by the update replaces the current user, so the app sees the welcome
        // flag without loading the user again.
        app.setCurrentUser(ApiClient.getInstance(app)
                .execute(new ApiRequest(ApiEndpoint.USER_UPDATE, user.getMongoId(), welcomed)).getUser());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The update dialog must be the latest one shown, so it has to come up during setup.
        Dialog update = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.dialog_update_header),
                ((TextView) update.findViewById(R.id.lbl_dialog_header)).getText().toString());
        update.findViewById(R.id.btn_ok).performClick();

        Intent store;
        // Home may start other activities before the store, so started intents are skipped until a
        // VIEW one appears; if none appears, getNextStartedActivity gives null and this throws.
        do {
            store = shadowOf(home).getNextStartedActivity();
        } while (!Intent.ACTION_VIEW.equals(store.getAction()));
        assertEquals("market://details?id=com.sothree.umano", store.getDataString());
    }
}
