/*
 * Covers turning an anonymous user into an account, either by email with a gallery avatar or
 * through two social sign-up buttons. It also checks that a gated action on home asks an anonymous
 * user to sign up. Every test first calls the anonymous helper, which loads defaults, registers a
 * user with only a timezone and stores both on the application. The account tests then check that
 * the same id survives the upgrade.
 */
package com.sothree.umano.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.sothree.umano.Host;
import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.data.User;
import com.sothree.umano.dialog.SignupDialog;
import com.sothree.umano.fragments.PlaylistFragment;
import com.sothree.umano.network.ApiClient;
import com.sothree.umano.network.ApiEndpoint;
import com.sothree.umano.network.ApiRequest;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(Host.Runner.class)
public class SignUpTest {
    @Rule
    public final Host.Backend backend = new Host.Backend();
    private UmanoApplication app;

    @Before
    public void setUp() throws Exception {
        // The application is fetched once per test, so the helpers and the assertions share one
        // instance.
        app = (UmanoApplication) RuntimeEnvironment.getApplication();
    }

    /** A person who chose "get started" on the intro: an anonymous user with the defaults, stored. */
    private User anonymous() {
        ApiClient client = ApiClient.getInstance(app);
        // Defaults are stored first, then a user is registered with only a timezone and no email,
        // name or password.
        app.setDefaults(client.execute(new ApiRequest(ApiEndpoint.DEFAULTS_LOAD, null, null)).getDefaults());
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("timezone", "0"));
        User user = client.execute(new ApiRequest(ApiEndpoint.USER_REGISTER, null, params)).getUser();
        app.setCurrentUser(user);
        return user;
    }

    /** A photo in the device's gallery, as the image picker hands it back. */
    static Uri galleryPhoto() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 64 by 64 RGB image encoded as PNG gives the picker result real image bytes to
        // read.
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", png);
        Uri uri = Uri.parse("content://com.android.providers.media.documents/document/image%3A7");
        // The supplier builds a new stream over the same bytes on every open, so the activity can
        // read the URI more than once.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        return uri;
    }

    @Test
    public void createsAnAccountByEmailWithAnAvatar() throws Exception {
        User before = anonymous();
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        signUp.findViewById(R.id.btn_create_account).performClick();
        Intent intent = shadowOf(signUp).getNextStartedActivityForResult().intent;
        CreateAccountActivity create = Robolectric.buildActivity(CreateAccountActivity.class, intent).setup().get();

        create.findViewById(R.id.image).performClick();
        Intent picker = shadowOf(create).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        // The picker's result is delivered as a data URI, which is how a gallery pick comes back.
        shadowOf(create).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(galleryPhoto()));
        SignInTest.type(create, R.id.text_email, "cara@example.studio");
        SignInTest.type(create, R.id.text_name, "Cara Lane");
        SignInTest.type(create, R.id.text_username, "cara");
        SignInTest.type(create, R.id.text_password, "pass");
        create.findViewById(R.id.btn_done).performClick();
        // The length check runs synchronously: the toast is asserted right after the click, with
        // no wait.
        assertEquals("Password must be at least 6 characters", ShadowToast.getTextOfLatestToast());
        assertFalse(create.isFinishing());

        SignInTest.type(create, R.id.text_password, "secret1");
        create.findViewById(R.id.btn_done).performClick();
        Host.waitFor(create::isFinishing);
        // The account screen's result goes back to the sign-up screen, which must then store the
        // user and start home.
        SignInTest.returnResult(create, signUp);

        User user = app.getCurrentUser();
        // A matching id means the anonymous account was upgraded in place and not replaced.
        assertEquals(before.getMongoId(), user.getMongoId());
        assertEquals("cara@example.studio", user.getEmailOrAnonymous());
        assertEquals("cara", user.getProfileId());
        assertTrue(user.getImageUrl().endsWith("/image/1"));
        assertEquals(HomeActivity.class.getName(), shadowOf(signUp).getNextStartedActivity().getComponent().getClassName());
    }

    /** Taps a sign-up button of the sign-up screen; returns the user who then goes home. */
    private User signUpWith(int button) throws Exception {
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        signUp.findViewById(button).performClick();
        // Social sign-up finishes the screen and goes straight to home without passing a user
        // back, so the user is read from the application.
        Host.waitFor(signUp::isFinishing);
        assertEquals(HomeActivity.class.getName(), shadowOf(signUp).getNextStartedActivity().getComponent().getClassName());
        return app.getCurrentUser();
    }

    @Test
    public void signsUpWithFacebookKeepingTheAnonymousAccount() throws Exception {
        User before = anonymous();
        User user = signUpWith(R.id.btn_facebook_login);
        assertEquals(before.getMongoId(), user.getMongoId());
        assertTrue(user.hasUserId());
        assertTrue(user.hasEmail());
    }

    @Test
    public void signsUpWithGooglePlusKeepingTheAnonymousAccount() throws Exception {
        User before = anonymous();
        User user = signUpWith(R.id.btn_google_login);
        assertEquals(before.getMongoId(), user.getMongoId());
        assertTrue(user.hasGaiaId());
        assertTrue(user.hasEmail());
    }

    @Test
    public void aGatedActionAsksAnAnonymousUserToSignUp() throws Exception {
        anonymous();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Host.waitFor(() -> Host.visible(home, R.id.btn_myplaylist) != null);
        // Clearing earlier starts means the next started activity checked below can only come from
        // the dialog's button.
        shadowOf(home).clearNextStartedActivities();

        // For an anonymous user, the playlist button must show the sign-up dialog and must not
        // open the playlist fragment.
        Host.visible(home, R.id.btn_myplaylist).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof SignupDialog && dialog.isShowing());
        assertEquals(home.getString(R.string.lbl_login_dialog_text_add_to_playlist),
                ((TextView) dialog.findViewById(R.id.lbl_dialog_text)).getText().toString());
        assertFalse(home.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof PlaylistFragment);

        // Tapping sign-up must both close the dialog and start the sign-up screen for a result.
        dialog.findViewById(R.id.btn_signup).performClick();
        assertFalse(dialog.isShowing());
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(SignUpActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1232, started.requestCode);
    }
}
