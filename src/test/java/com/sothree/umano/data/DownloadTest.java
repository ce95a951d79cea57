/*
 * Drives the download of My Playlist end to end. A signed-in user's two-clip playlist is put at
 * the server and the home screen opens on Wi-Fi. A click on the playlist header then only offers
 * premium to a free user, but turns downloads on for a premium one. buyPremium makes the user
 * premium by completing a store purchase, sending its data and signature to the subscribe
 * endpoint, and making the returned user current.
 */
package com.sothree.umano.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingStandIn;
import com.sothree.umano.Host;
import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.activities.HomeActivity;
import com.sothree.umano.audio.PlaybackSpeed;
import com.sothree.umano.dialog.PremiumEnrollDialog;
import com.sothree.umano.network.ApiClient;
import com.sothree.umano.network.ApiEndpoint;
import com.sothree.umano.network.ApiRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(Host.Runner.class)
public class DownloadTest {
    @Rule
    public final Host.Backend backend = new Host.Backend();

    /**
     * The user buys the premium subscription: the store (its stand-in) records the purchase, and
     * the app's own subscribe call hands it to the server. The premium user is then the current one.
     */
    static User buyPremium(UmanoApplication app, User user) {
        // The sku is the first subscription id of the app's defaults, so those defaults must list
        // at least one id or the index throws.
        String sku = app.getDefaults().getSubscriptionIds()[0];
        InAppBillingStandIn store = new InAppBillingStandIn(app);
        // The buy intent is requested before completePurchase, with the same sku and the user's id
        // as developer payload; 3 is the billing API version and "subs" the item type.
        store.getBuyIntent(3, app.getPackageName(), sku, "subs", user.getMongoId());
        Intent bought = store.completePurchase(sku, user.getMongoId());
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("purchase_data", bought.getStringExtra("INAPP_PURCHASE_DATA")));
        params.add(new BasicNameValuePair("signature", bought.getStringExtra("INAPP_DATA_SIGNATURE")));
        // The user that the server returns from the subscribe request is the premium one, not the
        // user passed in.
        User premium = ApiClient.getInstance(app).execute(new ApiRequest(ApiEndpoint.USER_SUBSCRIBE, null, params)).getUser();
        app.setCurrentUser(premium);
        return premium;
    }

    @Test
    public void onlyPremiumUsersDownloadMyPlaylist() throws Exception {
        User user = Host.signedIn("ann@example.com");
        MyPlaylistTest.playlistFromAnotherDevice(user, MyPlaylistTest.CLIP, "a002");
        HomeActivity home = MyPlaylistTest.home(user);
        UmanoApplication app = (UmanoApplication) home.getApplication();
        // the device is on Wi-Fi
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Set before My Playlist opens, so any network check the app makes later in the test sees
        // a connected Wi-Fi network.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        MyPlaylistTest.openMyPlaylist(home);
        // Waits until the first clip's title shows, so the header click below lands on a loaded
        // list.
        Host.waitFor(() -> Screens.text(home, MyPlaylistTest.TITLE) != null);

        home.findViewById(R.id.header_layout).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof PremiumEnrollDialog);
        // For the free user the click changes nothing: the download flag stays off.
        assertFalse(app.getFlag("UmanoDownloadPlaylist"));
        // Closed before the purchase, so only the second click's dialog is open when
        // getLatestDialog is read again.
        ShadowDialog.getLatestDialog().dismiss();

        buyPremium(app, user);
        home.findViewById(R.id.header_layout).performClick();
        Dialog turnOn = ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.lbl_playlist_dialog_turn_on),
                ((Button) turnOn.findViewById(R.id.btn_ok)).getText().toString());
        TextView status = (TextView) home.findViewById(R.id.lbl_download_status);
        List<String> shown = new ArrayList<>();
        // Records every text the status label takes, because the progress texts are replaced by
        // the final one and cannot be read afterwards.
        status.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });
        turnOn.findViewById(R.id.btn_ok).performClick();
        assertTrue(app.getFlag("UmanoDownloadPlaylist"));

        // the header counts the clips while they download, tells when they are done, and the
        // clip's audio is then in the app's storage
        Host.waitFor(() -> home.getString(R.string.lbl_downloads_completed).equals(status.getText().toString()));
        // The playlist holds two clips (CLIP and a002), so "Downloading 1 of 2 " must have shown
        // at some point. The list of texts is the failure message, so a failure prints every text
        // seen.
        assertTrue(shown.toString(), shown.stream().anyMatch(text -> text.startsWith("Downloading 1 of 2 ")));
        ClipDownloader downloader = ClipDownloader.getInstance(app);
        Clip clip = DataManager.getInstance(app).getClip(MyPlaylistTest.CLIP);
        assertTrue(downloader.isDownloaded(clip, null));
        // isDownloaded alone is not enough: the file at the normal-speed path must also be
        // non-empty.
        assertTrue(new File(downloader.getDownloadPath(clip, PlaybackSpeed.NORMAL)).length() > 0);
    }
}
