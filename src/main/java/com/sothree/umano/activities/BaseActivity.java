/*
 * Gives every screen a shared activity base that connects it to the Facebook session, the playback
 * controller, the streaming and cast playback services, and the loader-driven API calls. Lifecycle
 * methods come in pairs. onStart binds the services and registers the session callback, and onStop
 * undoes both. onResume registers listeners, raises the application's counter and may restart the
 * invite loader, and onPause reverses each of these. Many BrowseView and PlaybackListener
 * callbacks have empty bodies here; the others open the sign-up, settings or premium screens, show
 * toasts and dialogs, and handle like, invite and redeem results. A static loading dialog and
 * pending loader id are shared across instances with LoadingDismissHandler and
 * LoadingDialogCancelListener.
 */
package com.sothree.umano.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.sothree.umano.AppEnvironment;
import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.UserChangeListener;
import com.sothree.umano.audio.CastPlaybackService;
import com.sothree.umano.audio.PlaybackController;
import com.sothree.umano.audio.PlaybackListener;
import com.sothree.umano.audio.PlayerState;
import com.sothree.umano.audio.StreamingPlaybackService;
import com.sothree.umano.data.AccountInfo;
import com.sothree.umano.data.Catalog;
import com.sothree.umano.data.Channel;
import com.sothree.umano.data.Clip;
import com.sothree.umano.data.DataInitializer;
import com.sothree.umano.data.DataManager;
import com.sothree.umano.data.Label;
import com.sothree.umano.data.Playlist;
import com.sothree.umano.data.User;
import com.sothree.umano.dialog.PremiumAlertDialog;
import com.sothree.umano.dialog.PremiumEnrollDialog;
import com.sothree.umano.dialog.PremiumInviteDialog;
import com.sothree.umano.dialog.SignupDialog;
import com.sothree.umano.dialog.TimedPopupWindow;
import com.sothree.umano.fragments.ContentFragment;
import com.sothree.umano.login.BrowseView;
import com.sothree.umano.login.ColorFilterTouchListener;
import com.sothree.umano.login.FacebookLoginHelper;
import com.sothree.umano.login.ShareManager;
import com.sothree.umano.util.MixpanelTracker;
import com.sothree.umano.widgets.LoadingDialogFragment;
import com.sothree.umano.widgets.Toaster;
import com.thirdparty.sdk.SdkStarter;

public class BaseActivity extends android.support.v7.app.AppCompatActivity implements
        UserChangeListener, BrowseView, PlaybackListener {
    /**
     * One callback instance per activity. It is passed to session restore and to
     * publish-permission requests, and it is added to and removed from the active session in
     * onStart and onStop, so session state changes reach onFacebookSessionStateChanged.
     */
    private final Session.StatusCallback sessionCallback = new FacebookSessionCallback(this);
    /**
     * Set in onActivityResult, which runs before the next onResume, and cleared in onPause. It
     * therefore suppresses the app.open event only for the one resume that follows a return from a
     * started activity.
     */
    private boolean returnedFromActivity;
    /**
     * True only between onResume and onPause; isActivityResumed reports it.
     */
    private boolean resumed = false;
    /**
     * Holds the last toast from showStatus so it can be cancelled before the next one is shown.
     */
    private Toast toast;
    protected ColorFilterTouchListener touchListener;
    protected UiLifecycleHelper facebookLifecycleHelper;
    protected DataManager channelStore;
    /**
     * Set by inviteFriends while the first-referral flag is unset, and consumed and cleared by the
     * next onResume.
     */
    private boolean referralPending = false;
    /**
     * Looked up once in onStart. It stays null when the layout has no R.id.dev_banner, and every
     * visibility update checks for that.
     */
    private View devBanner;
    /**
     * Null when no binding is held. The bind methods create a new connection, or reuse one that
     * was kept but is not bound.
     */
    private ServiceBindingConnection streamingConnection;
    private ServiceBindingConnection castConnection;
    protected PremiumEnrollDialog limitedDialog;
    private Toolbar toolbar;
    protected boolean restoredFromConfigChange;
    protected ContentFragment contentFragment;
    protected PlaybackController playbackController;
    /**
     * Static, so the dialog and its loader id are shared by every BaseActivity instance and by
     * LoadingDismissHandler. A pendingLoaderId of 0 means no loader is waiting.
     */
    protected static LoadingDialogFragment loadingDialog;
    static int pendingLoaderId;

    /**
     * A single static handler serves all instances; scheduleLoadingDismiss sends to it.
     */
    private static Handler dismissHandler = new LoadingDismissHandler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SdkStarter.start(this);

        touchListener = new ColorFilterTouchListener();

        final UmanoApplication application = (UmanoApplication) getApplication();

        // channelStore is the application-wide DataManager. It caches channels in showChannel and
        // records likes in likeClip.
        channelStore = DataManager.getInstance(application);

        playbackController = PlaybackController.getInstance(application);

        // Create content fragment
        contentFragment = ContentFragment.create(this);


        // Facebook session management
        facebookLifecycleHelper = new UiLifecycleHelper(this, sessionCallback);
        facebookLifecycleHelper.onCreate(savedInstanceState);

        // A session is restored only for a user with both an email and a user id, and only when no
        // opened session is active. On recreation the session comes from the saved bundle;
        // otherwise it comes from the SDK cache, if one exists.
        if (application.getCurrentUser() != null
                && application.getCurrentUser().hasEmail()
                && application.getCurrentUser().hasUserId()) {
            Session session = Session.getActiveSession();
            if (session == null || !session.isOpened()) {
                // Try to restore cached session if there is one.
                if (savedInstanceState != null) {
                    session = Session.restoreSession(this, null, sessionCallback, savedInstanceState);
                    Session.setActiveSession(session);

                } else {
                    session = Session.openActiveSessionFromCache(getApplicationContext());
                    if (session != null) {
                        Session.setActiveSession(session);
                    }
                }
            }
        }

        DataInitializer.initialize((UmanoApplication) getApplication());

        // onRetainCustomNonConfigurationInstance always returns a non-null object, so a non-null
        // value here means this create follows a configuration change such as a rotation. onResume
        // uses the flag once to skip app.open and then clears it.
        restoredFromConfigChange = getLastCustomNonConfigurationInstance() != null;

    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Layouts without R.id.main_toolbar leave toolbar null, and setHeaderAlpha then does nothing.
        toolbar = (Toolbar) findViewById(R.id.main_toolbar);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        // Runs whenever an action bar exists, whether or not a toolbar was just installed. The up
        // arrow it enables is turned into onBackPressed by onOptionsItemSelected.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_background));
            getSupportActionBar().setElevation(0.0F);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The shared dialog is dismissed only while it is attached to a fragment manager. The
        // static reference is then cleared.
        if (loadingDialog != null && loadingDialog.isAdded()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        facebookLifecycleHelper.onDestroy();
        try {
            // Walks the R.id.activity_layout tree to detach background drawable callbacks and
            // empty each view group. A missing layout id gives null, which releaseViews ignores.
            releaseViews(findViewById(R.id.activity_layout));
        } catch (UnsupportedOperationException doNotCare) {
        }
        // Sends any tracked events that are still queued before the activity goes away.
        MixpanelTracker.getInstance(this).flush();

        System.gc();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The helper stores the session in the same bundle that onCreate later passes to
        // Session.restoreSession.
        facebookLifecycleHelper.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Facebook tracking metrics.
        AppEventsLogger.activateApp(this, "YOUR_FACEBOOK_APP_ID");

        facebookLifecycleHelper.onResume();

        final UmanoApplication application = (UmanoApplication) getApplication();
        application.addListener(this);

        // Log session start
        String referrer = getCallingPackage();
        // app.open is tracked only when all four checks pass: the application counter is zero,
        // this resume does not follow a configuration change, it does not follow a return from a
        // started activity, and the caller is not this app. Example: after a rotation, onPause has
        // brought the counter back to 0, but restoredFromConfigChange is true, so no event is
        // tracked. getCallingPackage is null unless the activity was started for a result, and
        // then the last check passes.
        if (application.getPlaybackState() == 0
                && !restoredFromConfigChange
                && !returnedFromActivity
                && !(getPackageName().equals(referrer))) {

            MixpanelTracker.getInstance(this).track("app.open");
        }

        // The counter is raised after the check, so the check sees only other resumed activities.
        // onPause lowers it by the same 1.
        application.setPlaybackState(application.getPlaybackState() + 1);

        // The configuration-change flag suppresses app.open for a single resume only.
        restoredFromConfigChange = false;

        resumed = true;

        if (devBanner != null) {
            devBanner.setVisibility(AppEnvironment.isDevApiUrl() ? View.VISIBLE : View.GONE);
        }

        // The playback listener added here is removed in onPause, so playback callbacks arrive
        // only while the activity is resumed.
        if (playbackController != null) {
            playbackController.addListener(this);
        }

        // Set by inviteFriends when the invite share was launched before the first referral. Loader
        // 1002 records the invites once, and the flag stops later shares from setting
        // referralPending again.
        if (referralPending) {
            getSupportLoaderManager().restartLoader(1002, new Bundle(), new InviteLoaderCallbacks(this));
            referralPending = false;
            if (!application.getFlag("UmanoFirstReferraleSent")) {
                application.setFlag("UmanoFirstReferraleSent", true);
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        facebookLifecycleHelper.onPause();

        // Dismisses the like popup so it does not stay on screen after the activity pauses.
        if (likePopup != null && likePopup.isShowing()) {
            likePopup.dismiss();
        }

        // Clears the flag that onActivityResult set, now that the resume it affected has already
        // run.
        returnedFromActivity = false;

        final UmanoApplication application = (UmanoApplication) getApplication();
        application.removeListener(this);

        application.setPlaybackState(application.getPlaybackState() - 1);

        resumed = false;

        if (playbackController != null) {
            playbackController.removeListener(this);
        }

        // Destroying loaders 1001 and 1002 stops their callbacks after a pause.
        // InviteLoaderCallbacks.applyLoadResult therefore runs only for results that arrive while
        // the activity is resumed.
        getSupportLoaderManager().destroyLoader(1001);
        getSupportLoaderManager().destroyLoader(1002);
    }

    /**
     * Returns false only when a publish-permission request was just launched, and true in every
     * other case.
     */
    protected boolean checkPublishPermissions() {
        return requestPublishPermissions();
    }

    protected boolean isActivityResumed() {
        return resumed;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binding here and unbinding in onStop ties both service connections to the activity's
        // visibility. Each bind method also drops a leftover connection once its service has
        // stopped running.
        bindStreamingService();
        bindCastService();
        Session session = Session.getActiveSession();
        if (session != null) {
            session.addCallback(sessionCallback);
        }
        // devBanner is looked up here rather than in onCreate, after subclasses have had a chance
        // to call setContentView.
        if (devBanner == null) {
            devBanner = findViewById(R.id.dev_banner);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        unbindStreamingService();
        unbindCastService();
        Session session = Session.getActiveSession();
        if (session != null) {
            session.removeCallback(sessionCallback);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Any non-null object works here, because onCreate only tests the retained instance for
        // null.
        return new Object();
    }


    /**
     * Releases views depth first: the children are released before the parent's removeAllViews.
     * Removing first would make getChildCount return 0 and skip every child. Clearing each
     * background's callback drops the drawable's reference to its view. A null view returns at
     * once.
     */
    protected void releaseViews(View view) {
        if (view != null) {
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    releaseViews(((ViewGroup) view).getChildAt(i));
                }
                try {
                    ((ViewGroup) view).removeAllViews();
                } catch (Exception ignored) {

                }
            }
        }
    }


    /**
     * While the service runs, unbinds only if the connection reports bound. Otherwise the
     * connection object is kept for the next bind. Once the service has stopped, a leftover
     * connection is unbound and dropped.
     */
    protected void unbindStreamingService() {
        if (StreamingPlaybackService.running) {
            if (streamingConnection != null) {
                if (streamingConnection.isBound()) {
                    unbindService(streamingConnection);
                    streamingConnection = null;
                }
            }

        } else if (streamingConnection != null) {
            unbindService(streamingConnection);
            streamingConnection = null;
        }
    }

    /**
     * Binds only while the service reports itself running and no bound connection exists, and
     * reuses a kept connection that is not bound. BIND_ADJUST_WITH_ACTIVITY lets the service
     * process's importance follow this activity's visibility. If the service has stopped, any
     * leftover connection is unbound and cleared instead.
     */
    protected void bindStreamingService() {
        if (StreamingPlaybackService.running &&
                (streamingConnection == null || !streamingConnection.isBound())) {
            if (streamingConnection == null) {
                streamingConnection = new ServiceBindingConnection(this);
            }
            bindService(new Intent(this, StreamingPlaybackService.class), streamingConnection,
                    Context.BIND_ADJUST_WITH_ACTIVITY);
        } else if (!StreamingPlaybackService.running && streamingConnection != null) {
            unbindService(streamingConnection);
            streamingConnection = null;
        }

    }

    /**
     * Uses the same rules as unbindStreamingService, applied to CastPlaybackService and
     * castConnection: while the service runs, only a bound connection is released; after it stops,
     * any leftover connection is unbound.
     */
    protected void unbindCastService() {
        if (CastPlaybackService.running) {
            if (castConnection != null) {
                if (castConnection.isBound()) {
                    unbindService(castConnection);
                    castConnection = null;
                }
            }
        } else if (castConnection != null) {
            unbindService(castConnection);
            castConnection = null;
        }
    }

    /**
     * Uses the same rules as bindStreamingService, applied to CastPlaybackService and
     * castConnection.
     */
    protected void bindCastService() {
        if (CastPlaybackService.running &&
                (castConnection == null || !castConnection.isBound())) {
            if (castConnection == null) {
                castConnection = new ServiceBindingConnection(this);
            }
            bindService(new Intent(this, CastPlaybackService.class), castConnection,
                    Context.BIND_ADJUST_WITH_ACTIVITY);
        } else if (!CastPlaybackService.running && castConnection != null) {
            unbindService(castConnection);
            castConnection = null;
        }
    }

    /**
     * With true, the header becomes fully transparent and the content starts at the top, under the
     * toolbar. With false, the header becomes opaque and the content is pushed down by the action
     * bar height. Nothing changes when main_container is missing or actionBarSize cannot be
     * resolved. The cast requires main_container's layout params to be FrameLayout params.
     */
    @Override
    public void setTransparentHeader(boolean status) {
        View mainContainer = findViewById(R.id.main_container);
        if (mainContainer != null) {
            TypedValue typedValue = new TypedValue();
            Resources.Theme theme = getTheme();
            if (theme.resolveAttribute(R.attr.actionBarSize, typedValue, true)) {
                // Converts the theme's dimension to pixels for this display. Example: a 56dp
                // action bar on a density-3 screen gives a 168px top margin.
                int actionBarSize = TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());

                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mainContainer.getLayoutParams();
                if (status) {
                    setHeaderAlpha(0);
                    lp.setMargins(0, 0, 0, 0);
                } else {
                    setHeaderAlpha(255);
                    lp.setMargins(0, actionBarSize, 0, 0);
                }
            }
        }
    }

    /**
     * position is used as an alpha from 0 (transparent) to 255 (opaque). It is applied to the
     * toolbar background and to its black title text together. Example: 128 makes both about half
     * transparent.
     */
    @Override
    public void setHeaderAlpha(int position) {
        if (toolbar != null) {
            toolbar.getBackground().setAlpha(position);
            toolbar.setTitleTextColor(Color.argb(position, 0, 0, 0));
        }
    }


    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        final Window window = getWindow();
        // The window uses the 32-bit RGBA format. The dither flag is added only on releases before
        // JELLY_BEAN_MR1.
        window.setFormat(PixelFormat.RGBA_8888);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DITHER);
        }

    }

    /**
     * Only the home (up) item is handled, as a back press. Any other id returns false so other
     * menu handlers can take it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;
        }
        return handled;
    }

    /**
     * Destroys the loader that the loading dialog is waiting on, if there is one, and resets the
     * shared id. LoadingDialogCancelListener calls it when the dialog is cancelled.
     */
    protected void clearLoader() {
        if (pendingLoaderId > 0) {
            getSupportLoaderManager().destroyLoader(pendingLoaderId);
            pendingLoaderId = 0;
        }
    }

    /**
     * A dialog is created only when no loader is pending. A second call while one is pending just
     * replaces the tracked id and does not stack dialogs. Passing 0 leaves the id at 0, so
     * clearLoader then does nothing and the next call shows another dialog.
     */
    protected void showLoadingDialog(int loader) {
        if (pendingLoaderId == 0) {
            loadingDialog = new LoadingDialogFragment();
            loadingDialog.setOnCancelListener(new LoadingDialogCancelListener(this));
            loadingDialog.show(getSupportFragmentManager(), "DIALOG_LOADING");
        }

        pendingLoaderId = loader;
    }

    /**
     * Sends a message instead of dismissing inline, so the dismissal runs on a later pass of the
     * handler's message loop. The handler also resets pendingLoaderId to 0.
     */
    protected void scheduleLoadingDismiss() {
        dismissHandler.sendEmptyMessage(0);
    }


    protected boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Only an active network that is connected counts.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public ContentFragment getContentFragment() {
        return contentFragment;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes first to the Facebook helper and the content fragment. It then sets
        // returnedFromActivity so the next onResume skips app.open. Only one branch below runs,
        // chosen by request code: 1232 comes from showSignUp, 1238 from showSettings and 1239 from
        // inviteFriends; ShareManager codes go to ShareManager, and any other code goes to the
        // active session.
        super.onActivityResult(requestCode, resultCode, data);
        facebookLifecycleHelper.onActivityResult(requestCode, resultCode, data);

        contentFragment.onActivityResult(requestCode, resultCode, data);

        returnedFromActivity = true;

        if (requestCode == 1232) {
            // After sign-up returns, notifications and content are refreshed whatever the result
            // code is.
            channelStore.refreshNotifications();
            refreshContent(true);
        } else if (requestCode == 1238) {
            // 777 from settings calls logOut, which subclasses override. Any other result
            // re-checks publish permissions and the dev banner.
            if (resultCode == 777) {
                logOut();
            } else {
                requestPublishPermissions();
                if (devBanner != null) {
                    devBanner.setVisibility(AppEnvironment.isDevApiUrl() ? View.VISIBLE : View.GONE);
                }
            }
        } else if (requestCode == 1239) {
            // Invite share chooser returned; nothing to handle here
        } else if (ShareManager.isShareRequestCode(requestCode)) {
            final UmanoApplication application = (UmanoApplication) getApplication();
            ShareManager
                    .getInstance()
                    .onActivityResult(application, requestCode, resultCode, data != null ? data.getExtras() : null);
        } else {
            // Codes not listed above, such as ones the session itself started, are given to the
            // active session when one exists.
            Session session = Session.getActiveSession();
            if (session != null) {
                session.onActivityResult(this, requestCode, resultCode, data);
            }
        }

    }

    /**
     * CLOSED states are ignored. In any other state, a session that holds the first entry of
     * FacebookLoginHelper.publishPermissions sets the write-permission flag; this method only ever
     * sets it to true.
     */
    protected void onFacebookSessionStateChanged(Session session, SessionState state, Exception exception) {
        if (state != SessionState.CLOSED) {
            final UmanoApplication application = (UmanoApplication) getApplication();
            if (session != null && session.getPermissions() != null
                    && session.getPermissions().indexOf(FacebookLoginHelper.publishPermissions.get(0)) >= 0) {
                application.setFlag("UmanoFBWritePermissions", true);
            }
        }
    }


    /**
     * Requests publish permissions only when a user with an email and a user id has an opened
     * session that lacks the first publish permission. The first time, with the flag unset, it
     * launches the request, sets the flag and returns false. Once the flag is set, later calls
     * treat the permission as rejected and return true.
     */
    private boolean requestPublishPermissions() {
        final UmanoApplication application = (UmanoApplication) getApplication();
        if (application.getCurrentUser() != null && application.getCurrentUser().hasEmail()
                && application.getCurrentUser().hasUserId()) {
            Session session = Session.getActiveSession();
            if (session != null && session.isOpened()) {
                if (session.getPermissions() != null &&
                        session.getPermissions().indexOf(FacebookLoginHelper.publishPermissions.get(0)) < 0) {
                    if (!application.getFlag("UmanoFBWritePermissions")) {
                        session.requestNewPublishPermissions(new Session
                                .NewPermissionsRequest(this, FacebookLoginHelper.publishPermissions)
                                .setCallback(sessionCallback));
                        application.setFlag("UmanoFBWritePermissions", true);
                        return false;
                    } else {
                        // Permission rejected
                        MixpanelTracker.getInstance(this).track("signup.facebook.reject_write");
                        // For a user whose Facebook posts are on, loader 1001 sends
                        // facebook_posts=0 to turn them off.
                        if (application.getCurrentUser().isFacebookPosts()) {
                            getSupportLoaderManager().restartLoader(1001, new Bundle(), new InviteLoaderCallbacks(this));
                        }
                    }

                }
            }
        }
        return true;
    }


    /**
     * Package-private so LikeShareClickListener can dismiss it. likeClip creates it once and
     * reuses it, and onPause dismisses it.
     */
    TimedPopupWindow likePopup;

    /**
     * This and the other empty callbacks in this class do nothing unless a subclass overrides
     * them.
     */
    @Override
    public void playClip(String message, String source) {

    }

    @Override
    public void previewClipAt(String summary, int resource) {

    }

    @Override
    public void previewClip(String message, String source) {

    }

    @Override
    public void playClipAt(String message, int source) {

    }

    @Override
    public boolean addToMyPlaylist(String action, View viewById, String model) {
        return false;
    }

    @Override
    public boolean removeFromMyPlaylist(String action, View viewById) {
        return false;
    }

    @Override
    public void showComments(String name, boolean flag) {

    }

    @Override
    public void playCurrentPlaylist() {

    }

    @Override
    public void stopRefreshing() {

    }

    /**
     * Opens PremiumActivity for request 1236, passing the extra_initiate_premium flag, unless this
     * activity is already a PremiumActivity.
     */
    @Override
    public void setVisible2(boolean initPremium) {
        if (!(this instanceof PremiumActivity)) {
            Intent intent = new Intent(this, PremiumActivity.class);
            intent.putExtra("extra_initiate_premium", initPremium);
            startActivityForResult(intent, 1236);
            overridePendingTransition(R.anim.activity_open_pullup, R.anim.activity_close_scale);
        }
    }

    /**
     * A channel not yet in the store is added; if a stored entry exists, it is kept instead of the
     * argument. The id goes back under EXTRA_CHANNEL_ID with result code 2232, and the activity
     * finishes, so the activity that started it handles the display.
     */
    @Override
    public void showChannel(Channel channel) {
        // Store this channel if it hasn't been added yet
        Channel storedChannel = channelStore.getChannel(channel.getId());
        if (storedChannel == null) {
            channelStore.putChannel(channel);
        } else {
            if (storedChannel.getLastNetworkFetchTime() > channel.getLastNetworkFetchTime()) {
                channel = storedChannel;
            }
        }
        Intent intent = new Intent();
        // Provide the intent
        intent.putExtra("EXTRA_CHANNEL_ID", channel.getId());
        setResult(2232, intent);

        finish();
    }


    /**
     * With login true, the invite dialog is shown. Otherwise a plain-text share is built that
     * carries the current user's referral code. On KITKAT and later, the ACTION_SEND intent is
     * started directly; older releases wrap it in a titled chooser. Both use request code 1239,
     * which onActivityResult leaves unhandled.
     */
    @Override
    public void inviteFriends(boolean login) {
        if (login) {
            new PremiumInviteDialog(this, "startup").show();
        } else {
            final UmanoApplication application = (UmanoApplication) getApplication();
            User user = application.getCurrentUser();

            // Share intent
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.lbl_invite_message_subject));
            sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.lbl_invite_message_text_referral, user.getReferralCode()));
            sendIntent.setType("text/plain");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                startActivityForResult(sendIntent, 1239);
            } else {
                startActivityForResult(Intent.createChooser(sendIntent, getString(R.string.lbl_send_invites_via)), 1239);
            }

            // The flag becomes true only while the first-referral flag is unset, so only the first
            // invite share is recorded by loader 1002 on the next resume.
            referralPending = !application.getFlag("UmanoFirstReferraleSent");
        }
    }

    @Override
    public void showPlaylist(Playlist.PlaylistConfig config) {
    }

    @Override
    public void showCatalog(Catalog.CatalogConfig config, boolean flag, int value) {
    }

    @Override
    public void showLabel(Label label) {
    }

    @Override
    public void logOut() {
    }

    /**
     * Uses request code 1232, so content refreshes when sign-up returns. The entry point is
     * tracked with the tap.
     */
    @Override
    public void showSignUp(String entry) {
        Intent intent = new Intent(this, SignUpActivity.class);
        startActivityForResult(intent, 1232);
        overridePendingTransition(R.anim.activity_open_pullup, R.anim.activity_close_scale);
        MixpanelTracker.getInstance(this).track("signup.tap", "from", entry);
    }

    /**
     * Returns true after showing the sign-up dialog when there is no current user or the user has
     * no email; false tells the caller to proceed. Unlike requestPublishPermissions, no user id is
     * needed here.
     */
    @Override
    public boolean requireSignUp(int message, String entry) {
        boolean handled;
        final UmanoApplication application = (UmanoApplication) getApplication();
        if (application.getCurrentUser() == null
                || !application.getCurrentUser().hasEmail()) {

            handled = true;
            SignupDialog signupDialog = new SignupDialog(this, message, entry);
            signupDialog.show();
            MixpanelTracker.getInstance(this).track("card.signup.render", "from", entry);

        } else {
            handled = false;
        }

        return handled;
    }

    @Override
    public void showMyPlaylist() {
    }

    @Override
    public void showSubmission() {
    }

    @Override
    public void showPopular() {
    }

    /**
     * Uses request code 1238, whose result code 777 leads to logOut.
     */
    @Override
    public void showSettings() {
        final Intent intent = new Intent(this, SettingsActivity.class);
        startActivityForResult(intent, 1238);
        overridePendingTransition(R.anim.activity_open_pullup, R.anim.activity_close_scale);
        MixpanelTracker.getInstance(this).track("nav.settings");

    }

    @Override
    public void search(String title) {
    }


    /**
     * When the account info carries a user, that user becomes the current user and the menu is
     * refreshed. The dialog text is then built from the premium days and the channels. Example: 7
     * days and two channels give the congratulations text, then the plural text for 7, a space,
     * the channels text and a period. With neither days nor channels, a failure toast is shown
     * instead. A null accountInfo or a null user does nothing.
     */
    @Override
    public void showItem(AccountInfo accountInfo) {
        if (accountInfo != null) {
            final UmanoApplication application = (UmanoApplication) getApplication();
            if (accountInfo.getUser() != null) {
                application.setCurrentUser(accountInfo.getUser());
                supportInvalidateOptionsMenu();
                String dialogSubHeader = getString(R.string.lbl_congratulations) + " ";
                if (accountInfo.getPremiumDays() > 0 ||
                        (accountInfo.getChannels() != null && accountInfo.getChannels().size() > 0)) {
                    if (accountInfo.getPremiumDays() > 0) {
                        dialogSubHeader += getResources().getQuantityString(R.plurals.lbl_premium_free_dialog_text,
                                accountInfo.getPremiumDays(), accountInfo.getPremiumDays());
                    }

                    if (accountInfo.getChannels() != null && accountInfo.getChannels().size() > 0) {
                        dialogSubHeader += " " + getResources()
                                .getString(R.string.lbl_dialog_text_code_accepted_channels, accountInfo.getChannelNames());

                        dialogSubHeader += ".";

                        // Defaults are refreshed only when the code brought channels.
                        DataManager.getInstance(application).refreshDefaults();
                    }

                    new PremiumAlertDialog(this,
                            getString(R.string.lbl_dialog_header_code_accepted),
                            dialogSubHeader).show();
                } else {
                    showStatus(getString(R.string.error_redeem_failed));
                }


            }

        }
    }

    /**
     * Maps codes 601 to 604 to specific messages: invalid code, expired code, invalid user, and
     * expired user trial. Any other value shows the generic redeem failure.
     */
    @Override
    public void setColumns(int error) {
        if (error == 601) {
            showStatus(getResources().getString(R.string.error_redeem_failed_invalid_code));
        } else if (error == 602) {
            showStatus(getResources().getString(R.string.error_redeem_failed_expired_code));
        } else if (error == 603) {
            showStatus(getResources().getString(R.string.error_redeem_failed_invalid_user));
        } else if (error == 604) {
            showStatus(getResources().getString(R.string.error_redeem_failed_user_trial_expired));
        } else {
            showStatus(getResources().getString(R.string.error_redeem_failed));
        }
    }

    @Override
    public void refreshContent(boolean more) {
    }


    @Override
    public void startRefreshing() {
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void addRefreshLayout(SwipeRefreshLayout swipe) {
    }

    @Override
    public void removeRefreshLayout(SwipeRefreshLayout swipe) {
    }

    /**
     * Cancelling the previous toast makes quick successive calls replace each other rather than
     * queue up.
     */
    @Override
    public void showStatus(String s) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toaster.make(this, s, Toast.LENGTH_SHORT);
        toast.show();
    }

    @Override
    public void updateNotificationCount(int position) {
    }

    @Override
    public void updatePlayerPanelEnabled() {
    }

    @Override
    public void showPlayerPanel() {
    }

    @Override
    public void togglePlayerPanel() {
    }

    @Override
    public void onStateChanged(PlayerState state) {
    }

    @Override
    public void onProgress(long progress, long duration) {
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onPlay() {
    }

    @Override
    public boolean likeClip(Clip item) {
        boolean b = false;
        // Returns true only for a signed-up user and a non-null clip. The data manager decides
        // the new state, and the popup is shown only when the clip is now liked and the popup is
        // not already showing.
        if (!requireSignUp(R.string.lbl_login_dialog_like, "like") && item != null) {
            channelStore.likeClip(item);
            if (item.isLiked()) {
                if (likePopup == null) {
                    likePopup = new TimedPopupWindow(this,
                            R.string.lbl_article_liked,
                            R.drawable.ic_media_share_white,
                            R.string.btn_share, new LikeShareClickListener(this, item));
                    // The popup closes itself 3000 ms after it is shown.
                    likePopup.setAutoDismissDelay(3000);
                }
                // the popup's Share shares the clip just liked
                likePopup.getContentView().findViewById(R.id.btn_popup).setOnClickListener(
                        new LikeShareClickListener(this, item));

                if (!likePopup.isShowing()) {
                    // The popup is placed at the bottom centre of the window's root view, raised
                    // by the popup_offset dimension.
                    int offset = getResources().getDimensionPixelOffset(R.dimen.popup_offset);
                    likePopup.showAtLocation(findViewById(android.R.id.content).getRootView(),
                            Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
                            0,
                            offset);
                }
            }
            b = true;
        }
        return b;
    }

    /**
     * Shows a new unlimited-listening enroll dialog unless one is already showing, so repeated
     * calls do not stack dialogs.
     */
    @Override
    public void onPause3() {
        if (limitedDialog == null || (limitedDialog != null && !limitedDialog.isShowing())) {
            limitedDialog = new PremiumEnrollDialog(this,
                    R.string.lbl_premium_unlimited_listening_header,
                    R.string.lbl_premium_unlimited_listening_subheader, 0,
                    R.string.lbl_premium_unlimited_listening, true, "limited_listen");
            limitedDialog.show();
        }

    }

    @Override
    public void onUserChanged(User old, User user) {
        // Shows the premium-expired dialog only when no limited dialog is showing and the same
        // user, by equals, goes from premium to not premium. A null old or new user, a different
        // user, or a user who gains premium changes nothing.
        if ((limitedDialog == null || !limitedDialog.isShowing()) && (old != null && user != null)) {
            if (old.equals(user) && old.isPremium() && !user.isPremium()) {
                limitedDialog = new PremiumEnrollDialog(this,
                        R.string.dialog_premium_expired_title, R.string.dialog_premium_expired_subheader, 0,
                        0, false, "limited_playlist");
                limitedDialog.show();
            }
        }
    }
}
