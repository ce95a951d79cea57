/*
 * Exercises the screen that receives text shared from another app. A share helper builds a
 * plain-text send intent aimed at that screen and sets the activity up. The tests then either wait
 * for the link preview, submit through the options menu and read the result, or check that an
 * anonymous user is turned away and that a link without a preview keeps submit disabled.
 */
package com.sothree.umano.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import com.sothree.umano.Host;
import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(Host.Runner.class)
public class SubmissionTest {
    @Rule
    public final Host.Backend backend = new Host.Backend();

    /** Another app shares a text with a link: the page's preview shows, and submit sends the link. */
    private SubmissionActivity share(String text) {
        // setClass makes the send intent explicit so Robolectric can build the activity from it,
        // while the action, type and text still match a real share.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                .setClass(RuntimeEnvironment.getApplication(), SubmissionActivity.class);
        return Robolectric.buildActivity(SubmissionActivity.class, share).setup().get();
    }

    @Test
    public void sharedLinkIsPreviewedAndSubmitted() throws Exception {
        Host.signedIn("ann@example.com");
        String link = backend.server().url + "/article/a001";
        // The link is wrapped in prose and followed by a period, so the screen has to extract the
        // bare URL; the submit text is compared with the link without that dot.
        SubmissionActivity screen = share("Worth a listen: " + link + ".");

        Host.waitFor(() -> screen.submitUrl != null);
        assertEquals(link, screen.submitText.getText().toString());
        assertEquals("City council approves new bike lanes", screen.titleLabel.getText().toString());
        assertTrue(screen.submitItem.isEnabled());

        // Submit is triggered by calling onOptionsItemSelected with a fake menu item, since no
        // real menu is clicked here.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.submit));
        Host.waitFor(screen::isFinishing);
        // the link is a narrated article: it is in the user's playlist now
        assertEquals(screen.getString(R.string.toast_link_narrated), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        assertTrue(result.getBooleanExtra("ExtraClipOk", false));
        assertEquals("a001", result.getStringExtra("ExtraClipId"));
    }

    @Test
    public void onlyAccountsSubmitAndOnlyLinksWithAPreview() throws Exception {
        UmanoApplication app = (UmanoApplication) RuntimeEnvironment.getApplication();
        ApiClient client = ApiClient.getInstance(app);
        app.setDefaults(client.execute(new ApiRequest(ApiEndpoint.DEFAULTS_LOAD, null, null)).getDefaults());
        List<NameValuePair> anonymous = new ArrayList<>();
        anonymous.add(new BasicNameValuePair("timezone", "0"));
        app.setCurrentUser(client.execute(new ApiRequest(ApiEndpoint.USER_REGISTER, null, anonymous)).getUser());
        // An anonymous user's share closes the screen during setup, before any waiting, and a
        // toast asks them to sign in.
        assertTrue(share(backend.server().url + "/article/a001").isFinishing());
        assertEquals(app.getString(R.string.toast_login_to_sumbit), ShadowToast.getTextOfLatestToast());

        Host.signedIn("ann@example.com");
        // A path with no article gives no preview, so the error button shows the failure text and
        // submit stays disabled.
        SubmissionActivity screen = share(backend.server().url + "/article/none");
        Button retry = (Button) screen.findViewById(R.id.lbl_error);
        Host.waitFor(retry::isShown);
        assertEquals(app.getString(R.string.lbl_preview_failed), retry.getText().toString());
        assertFalse(screen.submitItem.isEnabled());
    }
}
