/*
 * Runs the first screen: a swipeable pager with a full-screen background image for each page, a
 * route to the existing-user sign-in screen, and a registration that creates a user without a
 * form. Two ApiLoaders share this activity's callbacks. LOADER_LOAD_DEFAULTS fetches defaults when
 * the application has none. LOADER_GET_USER, started by startRegistration, registers with the
 * timezone, push registration id and optional promo code, and handleLoaderResult picks an error
 * toast from the error code and connectivity, stores defaults, or passes a new user to
 * SignUpActivity.launchHome. Both loaders are destroyed in onPause, and pending image loads are
 * cancelled in onDestroy.
 */
package com.sothree.umano.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.data.User;
import com.sothree.umano.network.ApiEndpoint;
import com.sothree.umano.network.ApiLoader;
import com.sothree.umano.network.ApiRequest;
import com.sothree.umano.network.ApiResponse;
import com.sothree.umano.network.ResponseType;
import com.sothree.umano.util.MixpanelTracker;
import com.sothree.umano.widgets.Toaster;
import com.squareup.picasso.Picasso;
import com.viewpagerindicator.LinePageIndicator;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class StartupActivity extends BaseActivity
        implements LoaderManager.LoaderCallbacks {
    private static final String TAG = "StartupActivity";
    /**
     * Bundle key for the pager position saved in onSaveInstanceState and read back in onCreate.
     */
    private static final String EXTRA_VIEW_PAGER_CURRENT_ITEM = "EXTRA_VIEW_PAGER_CURRENT_ITEM";
    /**
     * Argument key that carries the optional promo code from startRegistration to onCreateLoader.
     */
    private static final String EXTRA_PROMO_CODE = "EXTRA_PROMO_CODE";

    private static final int LOADER_LOAD_DEFAULTS = 1;
    /**
     * Ids 1 and 3 select the request built in onCreateLoader and the branch taken in
     * handleLoaderResult.
     */
    private static final int LOADER_GET_USER = 3;

    ViewPager viewPager;
    StartupPagerAdapter pagerAdapter;
    LinePageIndicator pageIndicator;
    FrameLayout imagesLayout;

    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup);

        // Get views from layout
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pagerAdapter = new StartupPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        pageIndicator = (LinePageIndicator) findViewById(R.id.indicator);
        pageIndicator.setViewPager(viewPager);
        pageIndicator.setOnPageChangeListener(new StartupPageChangeListener(this));

        // Restore current item
        if (savedInstanceState != null
                && savedInstanceState.containsKey(EXTRA_VIEW_PAGER_CURRENT_ITEM)) {
            // Get last fragment displayed
            int pos = savedInstanceState.getInt(EXTRA_VIEW_PAGER_CURRENT_ITEM);
            // The restored position is set before the images are added, so the alpha step below
            // makes that page's image the visible one.
            viewPager.setCurrentItem(pos);
            if (pos == 3) {
                pageIndicator.setVisibility(View.INVISIBLE);
            }
        }

        // Hide pager and page indicator
        viewPager.setVisibility(View.GONE);
        pageIndicator.setVisibility(View.GONE);

        // Add background images
        imagesLayout = (FrameLayout) findViewById(R.id.images_layout);
        // One ImageView per pager page, stacked full-screen in the same FrameLayout in page order.
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            ImageView view = new ImageView(this);
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER;
            view.setLayoutParams(params);
            imagesLayout.addView(view);
            // Only the current page's image starts opaque; for example, restored at position 2,
            // image 2 gets alpha 1 and every other image gets 0.
            view.setAlpha(i == viewPager.getCurrentItem() ? 1.0f : 0.0f);
            // Each load gets a callback carrying its page index.
            Picasso.with(this).load(pagerAdapter.getBackgroundResource(i))
                    .into(view, new StartupBackgroundCallback(this, i));
        }

        // Log analytics
        if (!restoredFromConfigChange) {
            MixpanelTracker.getInstance(this).track("login.render");
        }

        // Load defaults
        if (((UmanoApplication) getApplication()).getDefaults() == null) {
            // Skipped when the application already holds defaults; restartLoader replaces any
            // existing defaults loader.
            getSupportLoaderManager().restartLoader(LOADER_LOAD_DEFAULTS, new Bundle(), this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancel background image requests
        if (imagesLayout != null) {
            // Each child's Picasso request is cancelled so loads do not complete into views of a
            // destroyed activity.
            for (int i = 0; i < imagesLayout.getChildCount(); i++) {
                Picasso.with(this).cancelRequest((ImageView) imagesLayout.getChildAt(i));
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Both requests are abandoned when the screen leaves the foreground; results that still
        // arrive later fail the isResumed check.
        getSupportLoaderManager().destroyLoader(LOADER_LOAD_DEFAULTS);
        getSupportLoaderManager().destroyLoader(LOADER_GET_USER);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 1005 is the sign-in screen opened by showSignIn. Only an OK result carrying both
        // extras and a non-null user goes home.
        if (requestCode == 1005
                && resultCode == Activity.RESULT_OK) {
            if (data != null && data.hasExtra("EXTRA_USER")
                    && data.hasExtra("EXTRA_METRIC")) {
                final User user = data.getParcelableExtra("EXTRA_USER");
                if (user != null) {
                    SignUpActivity.launchHome(this, user, data.getStringExtra("EXTRA_METRIC"));
                }
            }
        }
    }

    @Override
    public Loader<ApiResponse> onCreateLoader(int id, Bundle args) {
        // For an unknown id the request stays null and no loader is returned.
        ApiRequest request = null;

        switch (id) {
            case LOADER_LOAD_DEFAULTS:
                request = new ApiRequest(ApiEndpoint.DEFAULTS_LOAD, null, null);
                break;
            case LOADER_GET_USER:
                // Only registration shows the loading dialog; defaults load without one.
                showLoadingDialog(LOADER_GET_USER);
                String promoCode = null;
                if (args != null) {
                    // An absent key yields null, so no referral_code is sent.
                    promoCode = args.getString(EXTRA_PROMO_CODE, null);
                }
                int timeZone = UmanoApplication.getTimezoneOffsetHours();
                List<NameValuePair> params = new LinkedList<NameValuePair>();
                // The offset is sent as text; for example, an offset of -5 becomes "-5".
                params.add(new BasicNameValuePair("timezone", timeZone + ""));
                String regId = ((UmanoApplication) getApplication()).getPushRegistrationId();
                if (regId != null)
                    params.add(new BasicNameValuePair("device_token", regId));
                if (promoCode != null)
                    params.add(new BasicNameValuePair("referral_code", promoCode));
                request = new ApiRequest(ApiEndpoint.USER_REGISTER, null, params);
                break;
        }

        return request != null ? new ApiLoader(this, request) : null;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        handleLoaderResult(loader, (ApiResponse) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    public void handleLoaderResult(Loader<ApiResponse> loader, ApiResponse response) {
        if (loader == null || !isResumed()) {
            return;
        }

        // On every path the finished loader is destroyed and the dialog dismissed before
        // branching.
        getSupportLoaderManager().destroyLoader(loader.getId());
        scheduleLoadingDismiss();
        UmanoApplication app = (UmanoApplication) getApplication();
        // A null response is handled the same way as an ERROR response.
        if (response == null || response.getType() == ResponseType.ERROR) {
            // Only registration failures are tracked; a failed defaults load only shows a toast.
            if (loader.getId() == LOADER_GET_USER) {
                MixpanelTracker.getInstance(this).track("login.get_started.fail");
            }
            if (response != null)
                Log.e(TAG, response.getError());
            // Error code 606 shows the invalid-code message; otherwise the message depends on
            // connectivity, with a server error when online and no-connection when offline.
            if (response != null && response.getErrorCode() == 606) {
                Toaster.makeToast(this, getResources().getString(R.string.error_invalid_code),
                        Toast.LENGTH_SHORT).show();
            } else if (app.isOnline()) {
                Toaster.makeToast(this, getResources().getString(R.string.error_server_error),
                        Toast.LENGTH_SHORT).show();
            } else {
                Toaster.makeToast(this, getResources().getString(R.string.error_no_connection),
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            switch (loader.getId()) {
                case LOADER_LOAD_DEFAULTS:
                    // Stores defaults on the application; SettingsActivity checks these when
                    // deciding whether to redirect to this screen.
                    app.setDefaults(response.getDefaults());
                    break;
                case LOADER_GET_USER:
                    final User user = response.getUser();
                    // A success response without a user is still reported to the user as a failed
                    // attempt.
                    if (user == null) {
                        Toaster.makeToast(this, "Skipping login failed. Please try again",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        SignUpActivity.launchHome(this, user, "login.get_started.success");
                    }
                    break;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Note what fragment was shown
        outState.putInt(EXTRA_VIEW_PAGER_CURRENT_ITEM, viewPager.getCurrentItem());
    }

    void showSignIn() {
        MixpanelTracker.getInstance(this).track("login.existing.tap");
        Intent signInIntent = new Intent(StartupActivity.this, SignInActivity.class);
        // Request code 1005 matches the check in onActivityResult, which sends the returned user
        // home.
        startActivityForResult(signInIntent, 1005);
        overridePendingTransition(R.anim.slideleft, R.anim.slideright);
    }

    void startRegistration(String promoCode) {
        MixpanelTracker.getInstance(this).track("login.get_started");
        Bundle bundle = new Bundle();
        // A null promo code leaves the bundle empty, which onCreateLoader reads as no referral.
        if (promoCode != null) {
            bundle.putString(EXTRA_PROMO_CODE, promoCode);
        }
        // restartLoader discards any previous registration loader, so a second call runs a fresh
        // request with the new bundle.
        getSupportLoaderManager().restartLoader(LOADER_GET_USER, bundle, this);
    }
}
