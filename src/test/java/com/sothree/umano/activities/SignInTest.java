/*
 * Covers signing in to an existing account by email, resetting a forgotten password, and signing
 * in through two social buttons. Static helpers register an account directly through the API
 * client, open the intro and its sign-in link, type into fields, and pass a finished screen's
 * result back to its caller. The sign-up tests in the same package reuse the typing and result
 * helpers. Each test drives the real activities and waits for their asynchronous work before it
 * asserts anything.
 */
package com.sothree.umano.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import com.sothree.umano.Host;
import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.data.MyPlaylistTest;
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
import org.robolectric.shadows.ShadowToast;

@RunWith(Host.Runner.class)
public class SignInTest {
    @Rule
    public final Host.Backend backend = new Host.Backend();

    /** A person who signed up before (on another device): registered through the app's own client. */
    static User registered(String email) {
        ApiClient client = ApiClient.getInstance(RuntimeEnvironment.getApplication());
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("email", email));
        params.add(new BasicNameValuePair("password", "secret1"));
        params.add(new BasicNameValuePair("name", "Ann Reader"));
        // The pid is the email's local part. An email without '@' makes indexOf return -1, and
        // substring then throws.
        params.add(new BasicNameValuePair("pid", email.substring(0, email.indexOf('@'))));
        params.add(new BasicNameValuePair("timezone", "0"));
        return client.execute(new ApiRequest(ApiEndpoint.USER_REGISTER, null, params)).getUser();
    }

    /** The intro, as the launcher opens it with no user, swiped to its last page. */
    static StartupActivity intro() throws Exception {
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        UmanoApplication app = (UmanoApplication) startup.getApplication();
        ViewPager pager = (ViewPager) startup.findViewById(R.id.viewpager);
        // Defaults arrive asynchronously, so the test waits for them and for a visible pager
        // before jumping pages.
        Host.waitFor(() -> app.getDefaults() != null && pager.isShown());
        // Jumps to the last index, count minus one: a four-page adapter lands on page 3.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        Host.waitFor(() -> Host.visible(startup, R.id.lbl_existing_account) != null);
        return startup;
    }

    /** The intro's "existing account" link opens the sign-in screen, as the app starts it. */
    static SignInActivity openSignIn(StartupActivity startup) {
        Host.visible(startup, R.id.lbl_existing_account).performClick();
        // If the link did not start sign-in for a result, getNextStartedActivityForResult would
        // return nothing and reading its intent would fail.
        Intent intent = shadowOf(startup).getNextStartedActivityForResult().intent;
        assertEquals(SignInActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SignInActivity.class, intent).setup().get();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Hands the finished screen's result back to the screen that started it for request 1005. */
    static void returnResult(Activity finished, Activity caller) {
        // The finished screen's own intent is copied and passed as the one the caller started,
        // together with the finished screen's result code and data.
        Intent started = new Intent(finished.getIntent());
        shadowOf(caller).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    @Test
    public void signsInByEmailAndOpensHome() throws Exception {
        User registered = registered("ann@example.com");
        StartupActivity startup = intro();
        SignInActivity signIn = openSignIn(startup);

        type(signIn, R.id.text_email, "ann@example.com");
        type(signIn, R.id.text_password, "wrong-one");
        signIn.findViewById(R.id.btn_done).performClick();
        // A wrong password leaves the screen open and reports the failure in a toast; the test
        // waits for that exact text.
        Host.waitFor(() -> "The email or password is incorrect.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(signIn.isFinishing());

        // on a slow network the person backs out of the loading dialog, and that sign-in is dropped
        type(signIn, R.id.text_password, "secret1");
        // Holding the server keeps the request pending, so backing out of the loading dialog
        // happens while the sign-in is still in flight.
        backend.server().hold();
        signIn.findViewById(R.id.btn_done).performClick();
        Host.idle();
        ShadowDialog.getLatestDialog().onBackPressed();
        Host.idle();
        // The held response arrives only after the dialog was dismissed, and the screen has to
        // ignore it and stay open.
        backend.server().release();
        MyPlaylistTest.aMomentLater();
        assertFalse(signIn.isFinishing());

        signIn.findViewById(R.id.btn_done).performClick();
        Host.waitFor(signIn::isFinishing);
        // The intro started sign-in for a result and acts only when it receives that result, so
        // the result is passed back here.
        returnResult(signIn, startup);
        UmanoApplication app = (UmanoApplication) startup.getApplication();
        // A matching id shows that the sign-in resolved to the registered account and did not
        // create a new one.
        assertEquals(registered.getMongoId(), app.getCurrentUser().getMongoId());
        assertTrue(app.getCurrentUser().hasEmail());
        assertEquals(HomeActivity.class.getName(), shadowOf(startup).getNextStartedActivity().getComponent().getClassName());
        assertTrue(startup.isFinishing());
    }

    @Test
    public void resetsTheForgottenPasswordBySendingANewOne() throws Exception {
        registered("ann@example.com");
        // Sign-in is built here without an intent, and its forgot-password link starts the reset
        // screen for a result.
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        signIn.findViewById(R.id.lbl_forgot_password).performClick();
        Intent intent = shadowOf(signIn).getNextStartedActivityForResult().intent;
        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class, intent).setup().get();

        // An unknown address comes first: the reset must report it and stay open.
        type(reset, R.id.text_email, "bob@example.com");
        reset.findViewById(R.id.btn_done).performClick();
        Host.waitFor(() -> "There is no account with this email address.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(reset.isFinishing());

        type(reset, R.id.text_email, "ann@example.com");
        reset.findViewById(R.id.btn_done).performClick();
        Host.waitFor(reset::isFinishing);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Password Reset."));
        String mail = backend.server().mailTo("ann@example.com");
        // The new password is the mail's last space-separated word; a body ending in "is abc123"
        // yields abc123.
        String password = mail.substring(mail.lastIndexOf(' ') + 1);

        // the mailed password signs in
        type(signIn, R.id.text_email, "ann@example.com");
        // The sign-in screen is still alive under the reset screen, so its fields are filled
        // again, this time with the mailed password.
        type(signIn, R.id.text_password, password);
        signIn.findViewById(R.id.btn_done).performClick();
        Host.waitFor(signIn::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
    }

    /** Taps a sign-in button on a new sign-in screen and returns the user the screen hands back. */
    private static User signInWith(int button) throws Exception {
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        signIn.findViewById(button).performClick();
        Host.waitFor(signIn::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        // The screen hands back the user as a parcelable under EXTRA_USER in its result intent.
        return shadowOf(signIn).getResultIntent().getParcelableExtra("EXTRA_USER");
    }

    @Test
    public void signsInWithFacebookToTheSameAccountEachTime() throws Exception {
        // Two separate sign-ins with the same button must resolve to one server id, so repeating a
        // login does not create a second account.
        User first = signInWith(R.id.btn_facebook_login);
        assertTrue(first.hasUserId());
        assertTrue(first.hasEmail());
        User again = signInWith(R.id.btn_facebook_login);
        assertEquals(first.getMongoId(), again.getMongoId());
    }

    @Test
    public void signsInWithGooglePlusToTheSameAccountEachTime() throws Exception {
        User first = signInWith(R.id.btn_google_login);
        assertTrue(first.hasGaiaId());
        assertTrue(first.hasEmail());
        User again = signInWith(R.id.btn_google_login);
        assertEquals(first.getMongoId(), again.getMongoId());
    }
}
