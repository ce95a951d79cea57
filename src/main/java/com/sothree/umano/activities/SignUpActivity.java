/*
 * Offers account creation by email, Facebook or Google, plus a link to sign in, through click
 * listeners given this activity; on Kindle devices the Google button is hidden and the Facebook
 * button centred. Any open Facebook session is closed and its token cleared when the screen is
 * created. When a result for request code 1005 comes back OK with a user, or when another screen
 * calls launchHome, the user becomes the application's current user. Data is then reloaded and
 * HomeActivity replaces the calling screen. Facebook session changes and loader clearing reach
 * loginHandler only while its login is not idle.
 */
package com.sothree.umano.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.SessionState;
import com.sothree.umano.AppEnvironment;
import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.data.DataManager;
import com.sothree.umano.data.User;
import com.sothree.umano.login.FacebookLoginHelper;
import com.sothree.umano.util.MixpanelTracker;

public class SignUpActivity extends BaseActivity {
    FacebookLoginHelper loginHandler;

    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.activity_open_pullup, R.anim.activity_close_scale);

        setContentView(R.layout.activity_signup);

        final UmanoApplication app = (UmanoApplication) getApplication();

        // Setup register button
        Button saveButton = (Button) findViewById(R.id.btn_create_account);
        saveButton.setTypeface(app.getDefaultTypeface());
        saveButton.setOnTouchListener(touchListener);
        saveButton.setOnClickListener(new SignUpEmailClickListener(this));

        // Setup "sign in" label
        TextView signInLabel = (TextView) findViewById(R.id.lbl_sign_in);
        signInLabel.setTypeface(app.getTypeface("Light"));
        signInLabel.setOnTouchListener(touchListener);
        signInLabel.setOnClickListener(new SignUpLoginClickListener(this));

        // Setup or label
        TextView orLabel = (TextView) findViewById(R.id.lbl_or);
        orLabel.setTypeface(app.getTypeface("Light"));

        // Force logout
        Session session = Session.getActiveSession();
        if (session != null && session.isOpened()) {
            // Clears cached token information as well as closing, so the Facebook button starts
            // from a signed-out session.
            session.closeAndClearTokenInformation();
        }

        // Setup facebook login button
        Button fbButton = (Button) findViewById(R.id.btn_facebook_login);
        fbButton.setTypeface(app.getDefaultTypeface());
        fbButton.setOnTouchListener(touchListener);
        fbButton.setOnClickListener(new SignUpFacebookClickListener(this));

        // Setup google login button
        Button googleButton = (Button) findViewById(R.id.btn_google_login);
        if (AppEnvironment.isKindleDevice()) {
            // The Google button is hidden and gets no listeners, so only email and Facebook
            // remain.
            googleButton.setVisibility(View.GONE);
            // Make facebook button center
            if (fbButton.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fbButton
                        .getLayoutParams();
                // With the Google button gone, the Facebook button is centred horizontally.
                params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                // A rule value of 0 removes RIGHT_OF, which would otherwise anchor the button
                // beside the hidden one.
                params.addRule(RelativeLayout.RIGHT_OF, 0);
                // Setting the params back makes the layout apply the changed rules.
                fbButton.setLayoutParams(params);
            }
        } else {
            googleButton.setTypeface(app.getDefaultTypeface());
            googleButton.setOnTouchListener(touchListener);
            googleButton.setOnClickListener(new GPlusSignUpClickListener(this));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1005
                && resultCode == Activity.RESULT_OK) {
            // All conditions must hold: request 1005, an OK result, both extras present and a
            // non-null parcelable user; otherwise nothing happens.
            if (data != null && data.hasExtra("EXTRA_USER")
                    && data.hasExtra("EXTRA_METRIC")) {
                final User user = data.getParcelableExtra("EXTRA_USER");
                if (user != null) {
                    launchHome(this, user, data.getStringExtra("EXTRA_METRIC"));
                }
            }
        }
    }

    @Override
    protected void onFacebookSessionStateChanged(Session session, SessionState state,
            Exception exception) {
        if (loginHandler != null && !loginHandler.isLoginIdle()) {
            loginHandler.onSessionStateChanged(session, state, exception);
        }
    }

    @Override
    protected void clearLoader() {
        super.clearLoader();
        // Same cleanup as the sign-in screen: an unfinished Facebook login is logged out after the
        // base cleanup.
        if (loginHandler != null && !loginHandler.isLoginIdle()) {
            loginHandler.logout();
        }
    }

    /**
     * Called here and by StartupActivity to move a newly obtained user to the home screen; a null
     * user does nothing.
     */
    public static void launchHome(final BaseActivity activity, final User user, final String metric) {
        if (user != null) {
            // Fire events
            MixpanelTracker.getInstance(activity).alias(user).setUserProperties(user)
                    .track(metric);
            // Set current user
            UmanoApplication app = (UmanoApplication) activity.getApplication();
            // The user is stored on the application before reloadAll and saveLastVersion run.
            app.setCurrentUser(user);
            // Reload all data
            DataManager dm = DataManager.getInstance(app);
            dm.reloadAll();
            app.saveLastVersion();
            // Launch home
            Intent intent = new Intent(activity, HomeActivity.class);
            // Home is started before the calling activity finishes, so back from home does not
            // return to it.
            activity.startActivityForResult(intent, 0);
            activity.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            activity.finish();
        }
    }
}
