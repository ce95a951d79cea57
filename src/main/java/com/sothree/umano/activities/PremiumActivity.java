/*
 * Hosts the premium page, whose layout holds a PremiumFragment, and sends the user to
 * StartupActivity when no current user or defaults are cached. The options menu shows a cancel
 * item only to a premium user with no premium-until date, and a referral item otherwise whenever a
 * user exists; cancel opens the Play Store through AppRater. Purchase results with request code
 * 10001 are passed on to the fragment.
 */
package com.sothree.umano.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.fragments.PremiumFragment;
import com.sothree.umano.util.AppRater;

/**
 * Activity that shows the premium page screen.
 *
 */
public class PremiumActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.activity_open_pullup, R.anim.activity_close_scale);

        setContentView(R.layout.activity_premium);

        UmanoApplication app = (UmanoApplication) getApplication();
        // Both the current user and the defaults must be cached; otherwise StartupActivity is
        // launched and this activity finishes.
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
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_premium, menu);

        UmanoApplication app = (UmanoApplication) getApplication();
        // Example: a premium user with getPremiumUntil() null sees cancel; a premium user with a
        // set date, or a non-premium user, does not.
        if (app.getCurrentUser() != null && app.getCurrentUser().isPremium() &&
                app.getCurrentUser().getPremiumUntil() == null) {
            menu.findItem(R.id.menu_item_cancel).setVisible(true);
        } else {
            menu.findItem(R.id.menu_item_cancel).setVisible(false);
        }

        // && binds tighter than ||, so referral is hidden with no user or for premium with no end
        // date, and shown otherwise, such as for a non-premium user.
        if (app.getCurrentUser() == null || app.getCurrentUser().isPremium() &&
                app.getCurrentUser().getPremiumUntil() == null) {
            menu.findItem(R.id.menu_item_referral).setVisible(false);
        } else {
            menu.findItem(R.id.menu_item_referral).setVisible(true);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.menu_item_cancel:
                // Cancelling opens the Play Store rather than being handled in the app.
                AppRater.openPlayStore(this);
                result = true;
                break;
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
        }
        // Returns false for any item other than cancel and home.
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Purchase results are handled by the premium fragment
        switch (requestCode) {
            case 10001:
                PremiumFragment premiumFragment = (PremiumFragment)
                        getSupportFragmentManager().findFragmentById(R.id.fragment_premium);
                // The fragment gets the result only while it is attached and not being removed.
                if (premiumFragment != null && premiumFragment.isAdded() &&
                        !premiumFragment.isRemoving()) {
                    premiumFragment.onActivityResult(requestCode, resultCode, data);
                }
                break;
        }
    }
}
