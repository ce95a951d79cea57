/*
 * Hosts the settings fragment and forwards activity results and Facebook session changes to it
 * while it is attached and not being removed. On creation, it starts StartupActivity and finishes
 * when the application has no current user or no defaults. The options menu handles home as back,
 * sends a feedback email, and offers logout, which ends the activity with result code 777 and an
 * empty intent. Logout is hidden for users without an email, and opening and closing use pull-up
 * and scale transitions.
 */
package com.sothree.umano.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.facebook.Session;
import com.facebook.SessionState;
import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.fragments.SettingsFragment;
import com.sothree.umano.util.EmailFeedback;

/**
 * An activity that allows the user to change global preferences.
 */
public class SettingsActivity extends BaseActivity {
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the transition set in onPause, which runs as the activity leaves.
        overridePendingTransition(R.anim.activity_open_pullup, R.anim.activity_close_scale);
        setContentView(R.layout.activity_settings);

        UmanoApplication app = (UmanoApplication) getApplication();

        // If user or defaults are null, redirect to startup page
        if (app.getCurrentUser() == null || app.getDefaults() == null) {
            startActivityForResult(new Intent(this, StartupActivity.class), 0);
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_pulldown);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Pass along to settings fragment
        SettingsFragment fragment = (SettingsFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_settings);
        // The guard keeps results from reaching a fragment that is absent, detached or being
        // removed.
        if (fragment != null && fragment.isAdded() && !fragment.isRemoving()) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onFacebookSessionStateChanged(Session session, SessionState state,
            Exception exception) {
        // Pass along to settings fragment
        SettingsFragment fragment = (SettingsFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_settings);
        // Same guard as in onActivityResult, so session callbacks that arrive during fragment
        // removal are dropped.
        if (fragment != null && fragment.isAdded() && !fragment.isRemoving()) {
            fragment.onSessionStateChanged(session, state, exception);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_settings, menu);

        // If user does not have an email account, hide the logout item
        UmanoApplication app = (UmanoApplication) getApplication();
        // A null current user also hides logout, so the item shows only for a signed-in user with
        // an email.
        if (app.getCurrentUser() == null || !app.getCurrentUser().hasEmail()) {
            MenuItem item = menu.findItem(R.id.menu_item_logout);
            item.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menu_item_logout:
                Intent intent = new Intent();
                // The calling activity receives result code 777 with an empty intent when logout
                // is chosen.
                setResult(777, intent);
                finish();
                return true;
            case R.id.menu_item_send_feedback:
                EmailFeedback.sendFeedbackEmail(this);
                return true;
            default:
                break;
        }
        // Unhandled ids return false so the framework can pass the item on.
        return false;
    }
}
