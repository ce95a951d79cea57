/*
 * Signs in an existing user by email and password, and also offers Facebook, Google and
 * forgot-password actions through click listeners that receive this activity. The email form posts
 * email, password and, when present, the push registration id to USER_LOGIN through an ApiLoader
 * with id LOADER_EMAIL_LOGIN, with the loading dialog shown while it runs. handleLoaderResult
 * drops results when the activity is not resumed, destroys the loader and dismisses the dialog. It
 * then either finishes with the returned user or records a failed-login event. The Facebook helper
 * in loginHandler receives session changes and logout calls only while its login is not idle.
 */
package com.sothree.umano.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.SessionState;
import com.sothree.umano.AppEnvironment;
import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.login.FacebookLoginHelper;
import com.sothree.umano.network.ApiEndpoint;
import com.sothree.umano.network.ApiLoader;
import com.sothree.umano.network.ApiRequest;
import com.sothree.umano.network.ApiResponse;
import com.sothree.umano.util.FormatUtils;
import com.sothree.umano.util.MixpanelTracker;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SignInActivity extends BaseAccountActivity implements LoaderManager.LoaderCallbacks {
    private static final int LOADER_EMAIL_LOGIN = 1;

    /**
     * Package-private; while it is null or idle, Facebook session callbacks and clearLoader leave
     * it untouched.
     */
    FacebookLoginHelper loginHandler;

    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin);

        final UmanoApplication app = (UmanoApplication) getApplication();

        // Setup email text view
        int padding = (int) getResources().getDimension(R.dimen.standard_margin);
        EditText emailTextView = (EditText) findViewById(R.id.text_email);
        emailTextView.setPadding(padding, padding, padding, padding);
        emailTextView.setTypeface(app.getTypeface("Light"));

        // Prefill with user's first account that is an email
        final AccountManager manager = AccountManager.get(this);
        // Unlike the reset screen, accounts of every type are scanned, not only Google ones.
        final Account[] accounts = manager.getAccounts();
        if (accounts.length > 0) {
            for (int i = 0; i < accounts.length; i++) {
                Account account = accounts[i];
                // Takes the first account whose name is a valid email; null accounts or names are
                // skipped, and with no match the field keeps its layout text.
                if (account != null && account.name != null && FormatUtils.isValidEmail(account.name)) {
                    emailTextView.setText(account.name);
                    break;
                }
            }
        }

        // Setup password text view
        EditText passwordTextView = (EditText) findViewById(R.id.text_password);
        passwordTextView.setPadding(padding, padding, padding, padding);
        passwordTextView.setTypeface(app.getTypeface("Light"));
        // Masks the typed password on screen.
        passwordTextView.setTransformationMethod(new PasswordTransformationMethod());

        // Setup done button
        Button doneButton = (Button) findViewById(R.id.btn_done);
        doneButton.setTypeface(app.getDefaultTypeface());
        doneButton.setOnTouchListener(touchListener);
        doneButton.setOnClickListener(new EmailSignInClickListener(this));

        // Setup or label
        TextView orLabel = (TextView) findViewById(R.id.lbl_or);
        orLabel.setTypeface(app.getTypeface("Light"));

        // Setup forgot password label
        TextView forgotLabel = (TextView) findViewById(R.id.lbl_forgot_password);
        forgotLabel.setTypeface(app.getTypeface("Light"));
        forgotLabel.setOnTouchListener(touchListener);
        forgotLabel.setOnClickListener(new ForgotPasswordClickListener(this));

        // Setup facebook login button
        Button fbButton = (Button) findViewById(R.id.btn_facebook_login);
        fbButton.setTypeface(app.getDefaultTypeface());
        fbButton.setOnTouchListener(touchListener);
        fbButton.setOnClickListener(new FacebookSignInClickListener(this));

        // Setup google login button
        Button googleButton = (Button) findViewById(R.id.btn_google_login);
        // On Kindle devices the Google button is hidden and gets no listeners, so it cannot start
        // a login.
        if (AppEnvironment.isKindleDevice()) {
            googleButton.setVisibility(View.GONE);
        } else {
            googleButton.setTypeface(app.getDefaultTypeface());
            googleButton.setOnTouchListener(touchListener);
            googleButton.setOnClickListener(new GooglePlusSignInClickListener(this));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Destroying the login loader when paused abandons a sign-in still in flight once the
        // screen leaves the foreground.
        getSupportLoaderManager().destroyLoader(LOADER_EMAIL_LOGIN);
    }

    @Override
    protected void onFacebookSessionStateChanged(Session session, SessionState state,
            Exception exception) {
        // Session changes outside an active Facebook login are ignored here.
        if (loginHandler != null && !loginHandler.isLoginIdle()) {
            loginHandler.onSessionStateChanged(session, state, exception);
        }
    }

    @Override
    protected void clearLoader() {
        super.clearLoader();

        // Besides the base cleanup, an unfinished Facebook login is logged out so it does not
        // continue after the loader is cleared.
        if (loginHandler != null && !loginHandler.isLoginIdle()) {
            loginHandler.logout();
        }
    }

    @Override
    public Loader<ApiResponse> onCreateLoader(int id, Bundle args) {
        // The dialog is keyed by the loader id.
        showLoadingDialog(LOADER_EMAIL_LOGIN);

        // Setup form params
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        params.add(new BasicNameValuePair("email", getEmail()));
        params.add(new BasicNameValuePair("password", getPassword()));
        String regId = ((UmanoApplication) getApplication()).getPushRegistrationId();
        // Without a registration id, the device_token field is left out rather than sent empty.
        if (regId != null)
            params.add(new BasicNameValuePair("device_token", regId));

        return new ApiLoader(this, new ApiRequest(ApiEndpoint.USER_LOGIN, null, params));
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        handleLoaderResult(loader, (ApiResponse) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    public void handleLoaderResult(Loader<ApiResponse> loader, ApiResponse response) {
        // Results for a null loader or a non-resumed activity are dropped before the loader is
        // destroyed or the dialog dismissed.
        if (loader == null || !isResumed()) {
            return;
        }

        getSupportLoaderManager().destroyLoader(loader.getId());
        // The dialog is dismissed on every path, before the response is validated.
        scheduleLoadingDismiss();
        if (validateResponse(response)) {
            switch (loader.getId()) {
                case LOADER_EMAIL_LOGIN:
                    // Hands the returned user on with the analytics event name for a successful
                    // existing-email login.
                    finishWithUser("EmailLoginActivity", response.getUser(), "login.existing.email.success");
                    break;
            }
        } else {
            // A rejected response records the failure event here.
            MixpanelTracker.getInstance(this).track("login.existing.email.fail");
        }
    }
}
