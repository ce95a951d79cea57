/*
 * Runs the home screen: one content container whose fragment is swapped between a tabbed pager,
 * search results, playlists, a popular screen, channels and catalogs, with a media player in a
 * sliding bottom panel. Navigation requests come from overridden callbacks and from launch intents
 * carrying notification extras, deep links or a search action. Every back-stack entry added here
 * is named "BACK_STACK_HOME". Network calls use five loader ids: onCreateLoader builds an
 * ApiRequest for each id, and onLoadResult destroys the loader and dispatches on its id. Playback
 * choices consult channelStore and playbackController, and an accepted queue position posts a task
 * that expands the player.
 */
package com.sothree.umano.activities;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.Session;
import com.google.android.gms.plus.PlusShare;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.audio.PlaybackController;
import com.sothree.umano.audio.PlaybackSpeed;
import com.sothree.umano.audio.PlayerState;
import com.sothree.umano.data.AppConfig;
import com.sothree.umano.data.Catalog.CatalogConfig;
import com.sothree.umano.data.Channel;
import com.sothree.umano.data.Clip;
import com.sothree.umano.data.ClipActionQueue;
import com.sothree.umano.data.ClipDownloader;
import com.sothree.umano.data.Label;
import com.sothree.umano.data.NotificationList;
import com.sothree.umano.data.NotificationType;
import com.sothree.umano.data.Playlist;
import com.sothree.umano.data.Playlist.PlaylistConfig;
import com.sothree.umano.data.PlaylistType;
import com.sothree.umano.data.SyncUtils;
import com.sothree.umano.data.User;
import com.sothree.umano.dialog.ClipDialog;
import com.sothree.umano.dialog.PremiumAlertDialog;
import com.sothree.umano.dialog.PremiumEnrollDialog;
import com.sothree.umano.fragments.ChannelFragment;
import com.sothree.umano.fragments.ChannelListFragment;
import com.sothree.umano.fragments.ClipListFragment;
import com.sothree.umano.fragments.FragmentInfo;
import com.sothree.umano.fragments.MainPagerFragment;
import com.sothree.umano.fragments.MediaPlayerFragment;
import com.sothree.umano.fragments.PlaylistFragment;
import com.sothree.umano.fragments.PopularFragment;
import com.sothree.umano.fragments.Refreshable;
import com.sothree.umano.fragments.SearchResultsFragment;
import com.sothree.umano.fragments.SearchType;
import com.sothree.umano.network.ApiEndpoint;
import com.sothree.umano.network.ApiLoader;
import com.sothree.umano.network.ApiRequest;
import com.sothree.umano.network.ApiResponse;
import com.sothree.umano.network.ResponseType;
import com.sothree.umano.util.AppRater;
import com.sothree.umano.util.CancelableRunnable;
import com.sothree.umano.util.MixpanelTracker;
import com.sothree.umano.util.NotificationHelper;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The activity is its own dialog-dismiss, loader, pull-to-refresh and panel-slide listener, so
 * each registration passes this. onDestroy detaches it from the panel again.
 */
public class HomeActivity extends BaseActivity
        implements 
        DialogInterface.OnDismissListener,
        LoaderManager.LoaderCallbacks,
        SwipeRefreshLayout.OnRefreshListener,
        SlidingUpPanelLayout.PanelSlideListener {
    
    private static final String TAG = "HomeActivity";
    
    /**
     * Bundle key under which onSaveInstanceState stores whether the player panel was expanded.
     */
    private static final String EXTRA_PLAYER_EXPANDED = "extra_player_expanded";
    /**
     * Request codes for startActivityForResult. onActivityResult handles REQUEST_COMMENTS and
     * REQUEST_ONBOARDING itself, while REQUEST_SUBMISSION falls through to the content fragment's
     * onActivityResult.
     */
    private static final int REQUEST_COMMENTS = 1234;
    private static final int REQUEST_SUBMISSION = 1235;
    private static final int REQUEST_ONBOARDING = 1237;
    /**
     * This is compared with resultCode, not requestCode, and it is checked first in
     * onActivityResult together with an EXTRA_CHANNEL_ID extra, whatever activity returned it.
     */
    private static final int RESULT_LOAD_PLAYLIST = 2232;
    
    /**
     * Loader ids. Each one maps to one ApiRequest in onCreateLoader and one branch in
     * onLoadResult, and onPause destroys all five.
     */
    private static final int LOADER_LOG_OUT = 1;
    private static final int LOADER_LOAD_CLIP = 2;
    private static final int LOADER_LOAD_CLIP_DIALOG = 3;
    private static final int LOADER_DEFAULTS = 4;
    private static final int LOADER_REFRESH_NOTIFICATIONS = 5;
    
    /**
     * Found again by the "MediaPlayerFragment" tag in setupPlayerFragment, so a recreated activity
     * reuses the fragment the FragmentManager kept instead of stacking a second player.
     */
    private MediaPlayerFragment mediaPlayerFragment;
    /**
     * Root layout holding the player in its sliding panel. It stays null when onCreate leaves
     * early for startup, which is why most panel calls test it first.
     */
    private SlidingUpPanelLayout slidingPanel;
    /**
     * The clip dialog opened by previewClip or previewClipAt. While it is showing, playClipAt
     * ignores selections, and onDismiss sets it back to null.
     */
    private ClipDialog dialog;
    /**
     * A single static Handler shared by every instance. onLoadResult posts the clip runnables
     * through it so they run after the loader callback has returned.
     */
    private static Handler uiHandler = new Handler();
    
    /**
     * Every SwipeRefreshLayout passed to addRefreshLayout. startRefreshing and stopRefreshing set
     * all of them to the same state at once.
     */
    private LinkedList<SwipeRefreshLayout> refreshLayouts;
    
    /**
     * Handed to channelStore.loadQueue when an intent asks to play the queue. Built once per
     * onCreate and set to null in onDestroy.
     */
    private HomeQueueListener queueListener;
    
    /**
     * Set when onboarding returns RESULT_OK. The next onResume clears it and shows the welcome or
     * premium-free dialog exactly once.
     */
    private boolean welcomePending = false;
        
    /**
     * Drag tracking for dispatchTouchEvent: whether a drag is followed, its current origin in
     * pixels, and the platform touch slop scaled for this display.
     */
    private boolean touchTracking;
    private int touchDownX;
    private int touchDownY;
    private int touchSlop;
        
    /**
     * Posted by playQueueIndex each time the player accepts a new queue position. The same
     * instance is reused for every post.
     */
    private final HomeActivityWeakRunnable pendingTask = new ExpandPanelRunnable(this, this);
    
    /**
     * Created once in onCreateOptionsMenu and re-attached to each newly inflated search item, so
     * its listeners are set only once.
     */
    SearchView searchView;
    MenuItem searchMenuItem;
    
    CancelableRunnable pendingSearchHide;
    
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The raw LoaderCallbacks type delivers data as Object. Every loader made in
        // onCreateLoader is an ApiLoader typed to ApiResponse, so the cast holds and the result
        // goes on to onLoadResult.
        onLoadResult(loader, (ApiResponse) data);
    }
    
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UmanoApplication app = (UmanoApplication) getApplication();
        
        // Both a user and the app defaults are needed to build the content. Without them the
        // startup screen is launched and this activity finishes before any view or field is set
        // up.
        if (app.getCurrentUser() == null || app.getDefaults() == null) {
            startActivityForResult(new Intent(this, StartupActivity.class), 0);
            finish();
            return;
        }
        
        // Push registration is skipped when Build.PRODUCT is "sdk", the product name of the stock
        // emulator image.
        if (!"sdk".equals(Build.PRODUCT)) {
            app.registerForPush();
        }
                
        setContentView(R.layout.activity_home);

        slidingPanel = (SlidingUpPanelLayout) findViewById(R.id.activity_layout);
        
        // Created before any fragment is added, because fragments register their refresh layouts
        // through addRefreshLayout, which appends to this list.
        refreshLayouts = new LinkedList<SwipeRefreshLayout>();
        
        final ViewConfiguration vc = ViewConfiguration.get(this);
        // Slop in pixels for this display. A drag must move farther than this before
        // dispatchTouchEvent shows or hides the panel.
        touchSlop = vc.getScaledTouchSlop();
        
        queueListener = new HomeQueueListener(this);
        
        // Must run after setContentView, since it registers the panel listener on slidingPanel and
        // places the player in R.id.player_container.
        setupPlayerFragment();

        // After recreation the FragmentManager restores the previous content fragment, so a new
        // pager is added only on the first creation.
        if (savedInstanceState == null) {
            showMainFragment(new MainPagerFragment());
        }
        
        // When the current fragment supplies a custom view, it is handed to actionBar.setCustomView().
        // Otherwise a logo ImageView, sized MATCH_PARENT and scaled CENTER_INSIDE, is handed over
        // instead.
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.main_container);
        // FragmentTransaction.commit() is asynchronous, so on a first launch the pager committed
        // just above is normally not found yet, and the logo branch runs. onPrepareOptionsMenu
        // later reconfigures the bar from the real content.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && currentFragment instanceof FragmentInfo && ((FragmentInfo) currentFragment).getHeaderView() != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setCustomView(((FragmentInfo) currentFragment).getHeaderView());
        } else if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
                        
            ImageView logo = new ImageView(this);
            logo.setLayoutParams(new ActionBar.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT, 
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT));
            logo.setImageResource(R.drawable.actionbar_logo_full);
            logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            
            actionBar.setCustomView(logo);
        }
        
        // Skipped after a configuration change or when offline, so rotating the screen never
        // refetches defaults.
        if (!restoredFromConfigChange && isNetworkAvailable()) {
            
            
            AppConfig defaults = app.getDefaults();
            
            boolean songsMissing = defaults.getSubscriptionIds() == null;
            // Defaults are refetched when older than one hour (3600000 ms) or when the
            // subscription ids are missing. For example, a fetch 90 minutes ago gives 5400000 >
            // 3600000, so LOADER_DEFAULTS restarts, while a fetch 30 minutes ago with ids present
            // does nothing.
            if (System.currentTimeMillis() - defaults.getLastNetworkFetchTime() > 3600000L || songsMissing) {
                getSupportLoaderManager().restartLoader(LOADER_DEFAULTS, null, this);
            }                
        }
        
        // The launch intent goes through the same handling as intents delivered later to
        // onNewIntent.
        handleIntent(getIntent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // A dialog still showing when the activity is destroyed is dismissed here rather than left
        // attached to a dead window.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        
        // Make sure to remove all listeners so that our current activity
        // isn't still referenced by them.
        
        if (slidingPanel != null) {
            slidingPanel.setPanelSlideListener(null);
        }
                
        // After this, no queue listener built for this instance is held by the activity.
        queueListener = null;
    }

    private void setupPlayerFragment() {
        
        // Setup the panel
        slidingPanel.setPanelSlideListener(this);

        // Reuses a player the FragmentManager kept across recreation. Only when none exists is a
        // new one placed in the container. A detached one is re-attached instead of replaced,
        // which keeps its state.
        FragmentManager fm = getSupportFragmentManager();
        mediaPlayerFragment 
            = (MediaPlayerFragment) fm.findFragmentByTag("MediaPlayerFragment");
        
        if (mediaPlayerFragment == null) {
        
            mediaPlayerFragment = new MediaPlayerFragment();
            
            FragmentTransaction tx = fm.beginTransaction();
            tx.replace(R.id.player_container, mediaPlayerFragment, "MediaPlayerFragment");
            tx.commit();
        } else if (mediaPlayerFragment.isDetached()) {
        
            // Attaching re-creates the detached fragment's view without building a new fragment.
            FragmentTransaction tx = fm.beginTransaction();
            tx.attach(mediaPlayerFragment);
            tx.commit();
        }
        
    }
    
    /**
     * Only a visible pager gets refreshTabs. When other content fills the container, nothing
     * happens.
     */
    public void refreshMainPager() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.main_container);
        
        if (fragment instanceof MainPagerFragment) {
            
            ((MainPagerFragment) fragment).refreshTabs();
        }
        
    }
            
    /**
     * Every registered layout's pull gesture lands here and refreshes whatever content fragment is
     * visible, passing true as the disabled flag.
     */
    @Override
    public void onRefresh() {
        refreshContent(true);
    }
    
    /**
     * Called repeatedly while the panel moves. Any drag turns off every refresh spinner.
     */
    @Override
    public void onPanelSlide(View panel, float slideOffset) {
        
        stopRefreshing();
                        
        if (mediaPlayerFragment != null) {
            // Any offset short of fully open counts as not expanded. Only onPanelExpanded sets the
            // flag back to true.
            if (slideOffset < 1.0f) {
                mediaPlayerFragment.setExpanded(false);
            }
            
            // The media bar fades as the panel opens: offset 0 (collapsed) gives alpha 1, offset
            // 0.25 gives 0.75, and offset 1 (expanded) gives 0, hiding the bar behind the full
            // player.
            float alpha = 1.0f - slideOffset;
            mediaPlayerFragment.setMediaBarAlpha(alpha);
        }
    }

    @Override
    public void onPanelCollapsed(View panel) {
        if (mediaPlayerFragment != null) {
            mediaPlayerFragment.setExpanded(false);
        }
    }

    @Override
    public void onPanelExpanded(View panel) {
        if (mediaPlayerFragment != null) {
            mediaPlayerFragment.setExpanded(true);
        }
    }

    /**
     * Anchored and hidden states need no player update here.
     */
    @Override
    public void onPanelAnchored(View panel) {
    }

    @Override
    public void onPanelHidden(View panel) {
    }

    @Override
    public void onUserChanged(User oldUser, User newUser) {
        
        super.onUserChanged(oldUser, newUser);

        UmanoApplication app = (UmanoApplication) getApplication();
        // The rating prompt state is refreshed for a changed user only when the stored last
        // version string differs from the running one.
        if (!app.getLastVersion().equals(UmanoApplication.getAppVersion())) {
            AppRater.refreshUser(this, false);
        }
                    
        // Pager tabs are rebuilt for the new user when the pager is the visible content.
        refreshMainPager();
    }

    /**
     * Turns on the spinner of every registered layout. onCreateLoader calls this for clip and
     * logout requests.
     */
    @Override
    public void startRefreshing() {
        for (SwipeRefreshLayout refreshLayout : refreshLayouts) {                
        
            if (refreshLayout != null) {
                refreshLayout.setRefreshing(true);
            }
        }
    }
    
    /**
     * Turns off every spinner. It is called on any panel slide and on each failing or finished
     * clip load.
     */
    @Override
    public void stopRefreshing() {
        for (SwipeRefreshLayout refreshLayout : refreshLayouts) {
        
            if (refreshLayout != null) {
                refreshLayout.setRefreshing(false);
            }
        }
    }
    
    @Override
    public void addRefreshLayout(SwipeRefreshLayout refreshLayout) {
        
        if (refreshLayout != null) {
            
            // This is for the little progress bar circle.
            refreshLayout.setColorSchemeResources(R.color.umano_orange, R.color.umano_dark_orange);
            
            // Each call appends, so registering one layout twice keeps two entries, and
            // removeRefreshLayout removes only the first.
            refreshLayouts.add(refreshLayout);
            // Pull gestures on this layout arrive back at onRefresh.
            refreshLayout.setOnRefreshListener(this);
        }
    }
    
    @Override
    public void removeRefreshLayout(SwipeRefreshLayout refreshLayout) {
        
        if (refreshLayout != null) {
        
            // Removes the first equal entry and stops this activity from receiving the layout's
            // refresh callbacks.
            refreshLayouts.remove(refreshLayout);
            refreshLayout.setOnRefreshListener(null);
        }
    }
    
    @Override
    public void logOut() {
        // restartLoader replaces any logout request still pending under this id. The result
        // reaches handleLogoutResult through onLoadResult, and the bundle passed here is not read
        // for this id.
        getSupportLoaderManager().restartLoader(LOADER_LOG_OUT, new Bundle(), this);
    }
    
    @Override
    public void showSignUp(String destination) {
        
        // The panel is collapsed only when it is expanded, before the base class navigates.
        if (slidingPanel != null && slidingPanel.isPanelExpanded()) {
            slidingPanel.collapsePanel();
        }
        
        super.showSignUp(destination);
    }
    
    @Override
    public void updateNotificationCount(int index) {
        
        FragmentManager fm = getSupportFragmentManager();
        MainPagerFragment fragment = (MainPagerFragment) fm.findFragmentByTag("MainPagerFragment");
        
        // Looked up by tag rather than by container, so a pager that is detached or behind the
        // back stack is still found. Only an attached one receives the count.
        if (fragment != null && !fragment.isDetached()) {
            fragment.updateNotificationCount(index);
        }
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Returns a new non-null object on each configuration change. The object carries no data.
        return new Object();
    }
    
    @Override
    public void playClipAt(String source, int position) {
        
        // A selection made while a clip dialog is open is dropped, so a tap behind the dialog
        // cannot start playback.
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        
        UmanoApplication app = (UmanoApplication) getApplication(); 
               
        // Resolves the clip from the playlist named by source at the given position. An unknown
        // position ends the call with no feedback.
        Clip clip = channelStore.getClipAt(source, position);
        
        if (clip == null) {
            return;
        }
        
        Clip current = channelStore.getCurrentClip();
        
        // Selecting the clip that is already current re-shows its queue position, once it plays
        // (a paused or stopped clip plays on, as the alarm clock's queue does).
        if (clip != null && clip.equals(current)) {
            if (playbackController.isPlaying() || playbackController.play()) {
                playQueueIndex(app.getCurrentQueuePosition());
            }
        } else {
            
            ClipDownloader clipDownloader = ClipDownloader.getInstance(app);
            
            // Offline playback needs a download at the chosen speed. If only the normal-speed file
            // exists, the message names the chosen speed's label. If nothing is downloaded, it
            // reports no connection. Online, or with the right file, the controller is asked to
            // play.
            if (!isNetworkAvailable() && !clipDownloader.isDownloaded(clip, app.getPlaybackSpeed())) {
                
                // Check for a lesser playback speed
                if (clipDownloader.isDownloaded(clip, PlaybackSpeed.NORMAL)) {
                    showStatus(getResources().getString(R.string.error_no_playback_speed, 
                            getString(app.getPlaybackSpeed().getLabelResId())));
                } else {
                    showStatus(getResources().getString(R.string.error_no_connection));
                }
                
            } else {
                // playQueueIndex and the play event run only when the controller accepts the position.
                if (playbackController.playQueuePositionInPlaylist(position, source)) {
                    playQueueIndex(position);
                    PlaybackController.logPlayEvent(app, source, false, clip);
                }
            }
        }
    }
    
    @Override
    public void playClip(String clipId, String source) {
                        
        if (clipId != null) {
            Clip current = channelStore.getCurrentClip();
            
            // When the requested clip is already current, the player is re-shown only if it is
            // playing. Unlike playClipAt, a paused current clip is not restarted.
            if (current != null && current.getId().equals(clipId)) {
                if (playbackController.isPlaying()) {
                    playQueueIndex(((UmanoApplication) getApplication()).getCurrentQueuePosition());
                }
            } else {
                // The store's cached copy is used when it is present and not stale.
                Clip clip = channelStore.getClip(clipId);
                // A missing or stale clip is fetched through LOADER_LOAD_CLIP, under the
                // "extra_clip_id" key that onCreateLoader reads. The result is then played by
                // ClipOpenRunnable.
                if (clip == null || clip.isStale()) {
                    Bundle args = new Bundle();
                    args.putString("extra_clip_id", clipId);
                    getSupportLoaderManager().restartLoader(LOADER_LOAD_CLIP, args, this);
                } else {
                    // Appends the clip to the queue and plays it. A rejected add leaves the player
                    // unchanged and logs no play event.
                    if (playbackController.addClipAndPlay(clip)) {
                        
                        // The player is positioned at the clip's index in the store's queue.
                        // indexOf gives -1 when the id is absent, and playQueueIndex ignores -1.
                        playQueueIndex(channelStore.getQueue().indexOf(clip.getId()));
                        PlaybackController.logPlayEvent((UmanoApplication) getApplication(), 
                                source, false, clip);
                    }
                }
            }
        }
    }
    
    @Override
    public void previewClip(String clipId, String source) {
                
        // Ignored for a null id or while the activity is finishing, so a late intent cannot open a
        // dialog on a closing window.
        if (clipId != null && !isFinishing()) {                               
                        
            if (source != null) {
                // A null source skips only the tracking event. The preview still opens.
                MixpanelTracker.getInstance(this).track("clip.preview", "from", source);
            }
            
            Clip current = channelStore.getCurrentClip();
            
            // Previewing the clip that is already current opens the player at its queue position
            // instead of a dialog.
            if (current != null && current.getId().equals(clipId)) {
                playQueueIndex(((UmanoApplication) getApplication()).getCurrentQueuePosition());
            } else if (channelStore.getClip(clipId) == null || channelStore.getClip(clipId).isStale()) {
                // Missing or stale clips need the network. The fetched clip is opened by
                // ClipBrowseRunnable once LOADER_LOAD_CLIP_DIALOG completes.
                if (!isNetworkAvailable()) {
                    showStatus(getResources().getString(R.string.error_no_connection));
                } else {
                    Bundle args = new Bundle();
                    args.putString("extra_clip_id", clipId);
                    getSupportLoaderManager().restartLoader(LOADER_LOAD_CLIP_DIALOG, args, this);
                }
                
            } else {
                // Kept in the field so onDismiss, onDestroy and onActivityResult can
                // reach the dialog.
                dialog = new ClipDialog(this, null, -1, clipId, this);
                dialog.show();
            }
        }
    }
        
    /**
     * Also called for dialogs opened by previewClipAt, since both pass this activity as the
     * dismiss listener.
     */
    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Dropping the reference lets playClipAt accept selections again.
        dialog = null;
    }
    
    /**
     * Opens the dialog on a playlist position instead of an id. Unlike previewClip, it neither
     * checks for a finishing activity nor skips tracking for a null source.
     */
    @Override
    public void previewClipAt(String source, int count) {
                
        MixpanelTracker.getInstance(this).track("clip.preview", "from", source);
        dialog = new ClipDialog(this, source, count, null, this);
        dialog.show();
    }
    
    @Override
    public void refreshContent(boolean disabled) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.main_container);
        
        // Content that does not implement Refreshable is left alone, so a pull on such a screen
        // only stops at the spinner state set elsewhere.
        if (fragment != null && fragment instanceof Refreshable) {
            ((Refreshable) fragment).refresh(disabled);
        }
    }
    
    @Override
    protected void onResume() {
        
        // Captured before super.onResume() runs, so the rating check below uses the value this
        // resume started with.
        boolean wasRestored = restoredFromConfigChange;
        
        super.onResume();
        
        UmanoApplication app = (UmanoApplication) getApplication();
        
        // Clear out any system notifications.
        NotificationManager notificationManager = 
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll clears every notification this app has posted, since the user is now looking
        // at the home screen.
        notificationManager.cancelAll();
        NotificationHelper.clearCoalescedNotifications(this, null);
        
        // Notifications are refetched on each resume while online. The loader result updates the
        // pager's unread badge.
        if (app.isOnline()) {
            // Refresh notifications
            getSupportLoaderManager().restartLoader(LOADER_REFRESH_NOTIFICATIONS, null, this);
        }
        
        User currentUser = app.getCurrentUser();
        if (currentUser != null) {
            
            // Onboarding comes first. Its RESULT_OK sets welcomePending, so the welcome branch
            // runs on the resume that follows onboarding, not on this one.
            if (!currentUser.isWarmWelcomeCompleted()) {
            
                // Show the on boarding screen.
                startActivityForResult(new Intent(this, OnboardingActivity.class), REQUEST_ONBOARDING);
                overridePendingTransition(R.anim.activity_open_pullup, R.anim.activity_close_scale);
                
            } else if (welcomePending) {
                
                // Cleared before showing anything, so the welcome appears only once even if
                // another resume happens while it is open.
                welcomePending = false;
                
                // The generic welcome card appears only when the premium-free dialog was not
                // shown, and the dismiss event is tracked when the card is shown.
                if (!AppRater.showPremiumFreeDialog(this, 
                        R.plurals.lbl_premium_free_dialog_text, 
                        false)) {

                    new PremiumAlertDialog(this,
                            getString(R.string.onboarding_after_header), 
                            getString(R.string.onboarding_after_text)).show();

                    MixpanelTracker.getInstance(this).track("onboarding.welcome_card.dismiss");
                }                      
            } else {
                
                // A prompt time is recorded only on a fresh resume, not one after a configuration
                // change, and only when publish permissions are granted.
                if (checkPublishPermissions() && !wasRestored) {
                    AppRater.recordPromptTime(this);
                }
            }

            // Account sync and the pager refresh run on every resume that has a user, whichever
            // branch ran above.
            SyncUtils.syncAccount(this, currentUser);
            
            refreshMainPager();
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onPause() {
        super.onPause();
                
        // All five loaders are dropped on pause, discarding requests in flight. onLoadResult also
        // ignores anything delivered while the activity is not resumed.
        getSupportLoaderManager().destroyLoader(LOADER_LOG_OUT);
        getSupportLoaderManager().destroyLoader(LOADER_LOAD_CLIP);
        getSupportLoaderManager().destroyLoader(LOADER_LOAD_CLIP_DIALOG);
        getSupportLoaderManager().destroyLoader(LOADER_DEFAULTS);
        getSupportLoaderManager().destroyLoader(LOADER_REFRESH_NOTIFICATIONS);
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }
    
    /**
     * Handles extras in a fixed order. Notification tracking comes first. Next a clip id is taken
     * from the clip extra, the data URI or a Google+ deep link, in that order. Without a clip id,
     * the first of friend channel, playlist list, notifications, popular playlist or queue wins. A
     * search action is handled separately. Handled extras are removed and the intent is kept via
     * setIntent, so the stored intent no longer carries them.
     */
    protected void handleIntent(Intent intent) {
        
        if (intent == null) {
            return;
        }
                                
        if (intent.hasExtra("extra_nid")) {
            
            // An open is tracked with details only when the id is non-zero and both type and
            // version are present. "notification.view" is tracked whenever the id extra exists.
            int nid = intent.getIntExtra("extra_nid", 0);
            NotificationType type = 
                    (NotificationType) intent.getSerializableExtra("notification_type");
            String version = intent.getStringExtra("notification_version");
            boolean coalesced = intent.getBooleanExtra("extra_notification_coalesced", false);
            
            intent.removeExtra("extra_nid");
            intent.removeExtra("notification_type");
            intent.removeExtra("notification_version");
            
            if (nid != 0 && type != null && version != null) {
                // type_version joins type id and version with a space, so type id 3 with version
                // "b" is sent as "3 b".
                MixpanelTracker.getInstance(this).track("notification.open", 
                        "distinct_id", "" + nid,
                        "type", "" + type.getTypeId(),
                        "version", version,
                        "coalesced", coalesced ? "1" : "0",
                        "type_version", type.getTypeId() + " " + version);
            }
            
            MixpanelTracker.getInstance(this).track("notification.view");
        }
        
        // source stays null when no clip id is found, and previewClip then skips its tracking
        // event.
        String clipId = null;
        String source =  null;
        
        if (intent.hasExtra("extra_clip_id")) {
            clipId = intent.getStringExtra("extra_clip_id");
            intent.removeExtra("extra_clip_id");
            source = "notification";
        }
        
        // Might have been sent deep link
        if (clipId == null && intent.getDataString() != null) {
            // parseClipId returns null for a URI without a clip id, so the Google+ check below
            // still gets a chance.
            clipId = Clip.parseClipId(intent.getDataString());
            
            if (clipId != null) {
                source = "deep_link";
            }
        }
        
        // Check for a Google+ deep link
        if (clipId == null) {
            String googleDataUrl = PlusShare.getDeepLinkId(intent);
            
            if (googleDataUrl != null) {
                clipId = Clip.parseClipId(googleDataUrl);
            }
            
            if (clipId != null) {
                source = "deep_link";
            }
        }
        
        // Now that we got our data, lets handle it!
        if (clipId != null) {
            
            // Playback from a notification runs after 100 ms on a new Handler. Otherwise the clip
            // is shown through previewClip.
            if (intent.getBooleanExtra("extra_clip_play_srn", false)) {
                // The clip id is captured in the runnable, and playback is handled there after the
                // delay.
                new Handler().postDelayed(new PlayFromNotificationRunnable(this, clipId), 100);
            } else {
                previewClip(clipId, source);
            }
            
        } else if (intent.hasExtra("extra_friend_id")) {
            
            String friendId = intent.getStringExtra("extra_friend_id");
            intent.removeExtra("extra_friend_id");
            
            // A friend id opens that user's channel through showChannel, which also collapses the
            // panel and closes any dialog.
            showChannel(Channel.fromUserId(friendId, ""));
            
        } else if (intent.getBooleanExtra("extra_load_playlist", false)) {
            
            intent.removeExtra("extra_load_playlist");
            
            showPlaylistList();
            
        } else if (intent.getBooleanExtra("extra_show_notification", false)) {
            
            intent.removeExtra("extra_show_notification");
            
            showNotifications();
        
        } else if (intent.getBooleanExtra("extra_show_popular", false)) {
            
            intent.removeExtra("extra_show_popular");
            
            // The popular entry opens as a clip-list playlist built from PlaylistType.POPULAR, not
            // through showPopular.
            PlaylistConfig config = new PlaylistConfig(PlaylistType.POPULAR, getResources());
            showPlaylist(config);
            
        } else if (intent.getBooleanExtra("extra_play_queue", false)) {
            
            intent.removeExtra("extra_play_queue");
                        
            // queueListener receives the loaded queue from channelStore.loadQueue.
            channelStore.loadQueue(queueListener);
        }	        
        
        // This check is separate from the chain above, so a search action with a clip id both
        // previews the clip and opens results for its "query" extra.
        if (intent.getAction() != null
                && intent.getAction().equals("com.google.android.gms.actions.SEARCH_ACTION")) {
            
            showSearchResults(false, intent.getStringExtra("query"), null);
        }
        
        // Stores the stripped intent so later calls to getIntent() see the extras removed above.
        setIntent(intent);
    }
    
    /**
     * Has no effect on an already expanded panel. A collapsed one is enabled first, because a
     * disabled panel does not respond to expandPanel.
     */
    final void enablePanel() {
        
        if (slidingPanel != null && !slidingPanel.isPanelExpanded()) {
            // Only enable the panel if we are collapsed.
            slidingPanel.setEnabled(true);
            slidingPanel.expandPanel();
        }
    }
    
    private void playQueueIndex(int index) {
        // -1 means the clip has no queue position. The player is untouched then.
        if (mediaPlayerFragment != null && index != -1) {
            if (mediaPlayerFragment.refreshClip(index, false)) {
                // The expansion is posted on a new Handler rather than run at once, so it happens
                // after the player has finished switching clips in this call.
                new Handler().post(pendingTask);
            }
        }
    }
        
    /**
     * 
     * Show the given fragment on the main container.
     */
    private synchronized void showMainFragment(MainPagerFragment fragment) {
        
        replaceMainFragment(fragment, false);
    }
    
    /**
     * When a tagged pager exists, the fragment passed in and its arguments are discarded: a
     * detached pager is re-attached, and showNotifications only refreshes its tab titles.
     * Otherwise the new pager replaces the container with no back-stack entry, so it becomes the
     * base content.
     */
    private synchronized void replaceMainFragment(MainPagerFragment fragment, boolean showNotifications) {
        
        // Arguments are set before the reuse check, so extra_start_notifications reaches only a
        // newly added pager.
        if (fragment != null) {
            Bundle args = new Bundle();
            args.putBoolean("extra_start_notifications", showNotifications);
            fragment.setArguments(args);
            
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction tx = fm.beginTransaction();
            
            MainPagerFragment oldOne = (MainPagerFragment) fm.findFragmentByTag("MainPagerFragment");
            
            // An attached pager gets no transaction at all. The transaction begun above is then
            // left uncommitted.
            if (oldOne != null) {
                if (oldOne.isDetached()) {
                    // If it already exists then just attach it    
                    tx.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    tx.attach(oldOne);
                                
                    tx.commit();
                }
                
                if (showNotifications) {
                    oldOne.updateTabTitles();
                }
            } else {
            
                tx.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                
                tx.replace(R.id.main_container, fragment, "MainPagerFragment");
                
                tx.commit();
            }
        }        
    }

    /**
     * Replaces the search screen only when none exists or its type, query or label differ.
     * Repeating query "news" with the same type and no label therefore keeps the old fragment,
     * re-attaching it if detached. When replacing, and unless overrideBackStack is set, the back
     * stack is popped back to base first.
     */
    private synchronized void showSearchFragment(
            SearchResultsFragment fragment, 
            SearchType type, 
            String query, 
            Label label,
            boolean addToBackStack,
            boolean overrideBackStack) {
        
        if (fragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction tx = fm.beginTransaction();
            
            SearchResultsFragment oldOne = (SearchResultsFragment) fm.findFragmentByTag("SearchPagerFragment");
            SearchType oldSearchType = oldOne != null ? oldOne.getSearchType() : null; 
            String oldQuery = oldOne != null ? oldOne.getQuery() : null;
            String oldLabelId = oldOne != null ? oldOne.getLabelName() : null;
             
            // A null label compares as null, and TextUtils.equals treats two nulls as equal.
            String newLabelId = label != null ? label.getId() : null;
                       
            if (oldOne == null 
                    || type != oldSearchType 
                    || !TextUtils.equals(oldQuery, query)
                    || !TextUtils.equals(oldLabelId, newLabelId)) {
                
                // Every entry this class adds is named "BACK_STACK_HOME", so the inclusive pop
                // removes all of them and returns to the base content.
                if (fm.getBackStackEntryCount() > 0 && !overrideBackStack) {
                    try {
                        fm.popBackStack("BACK_STACK_HOME", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    } catch (IllegalStateException e) {
                        // Nothing to pop, don't worry
                    }
                }
                
                tx.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                tx.replace(R.id.main_container, fragment, "SearchPagerFragment");
                
                // Without a back-stack entry, Back leaves the search screen by finishing instead
                // of returning to the previous content.
                if (addToBackStack) {
                    tx.addToBackStack("BACK_STACK_HOME");
                }
                
                tx.commit();
            } else if (oldOne.isDetached()) {
                // If it already exists then just attach it    
                tx.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                tx.attach(oldOne);
                            
                tx.commit();
            }
        }        
    }
    
    /**
     * Always builds a new ClipListFragment and pushes it, even when the same playlist is already
     * on screen.
     */
    public synchronized void showPlaylistFragment(PlaylistConfig config) {
        
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction tx = fm.beginTransaction();
        
        ClipListFragment fragment = 
                ClipListFragment.newInstance(config);
        
        tx.replace(R.id.main_container, fragment);
        tx.addToBackStack("BACK_STACK_HOME");
        
        tx.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        
        tx.commit();
    }
    
    @Override
    public void showMyPlaylist() {
        showPlaylistList();
    }
    
    /**
     * The sign-up check runs before any lookup, so a user who must sign up sees the prompt and
     * nothing changes.
     */
    public void showPlaylistList() {
        // The playlist screen opens only when requireSignUp returns false.
        if (!requireSignUp(R.string.lbl_login_dialog_text_add_to_playlist, "playlist")) {
                    
	        FragmentManager fm = getSupportFragmentManager();
	        Fragment fragment = fm.findFragmentById(R.id.main_container);
	        
	        // With no content yet, or the playlist list already on top, nothing is pushed. This
	        // prevents stacking duplicate list screens.
	        if (fragment == null || fragment instanceof PlaylistFragment) {
	        	return;
	        }
	        
	        fragment = new PlaylistFragment();
			
	        FragmentTransaction tx = fm.beginTransaction();
	        
	        tx.replace(R.id.main_container, fragment);
	        tx.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
	        tx.addToBackStack("BACK_STACK_HOME");
	        tx.commit();
        }
    }
    
    /**
     * Brings the pager into view with notifications in focus: a visible pager only refreshes its
     * tab titles, and otherwise replaceMainFragment reuses or adds one with
     * extra_start_notifications set to true.
     */
    private void showNotifications() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.main_container);            
        
        if (fragment instanceof MainPagerFragment) {
            ((MainPagerFragment) fragment).updateTabTitles();
        } else {
            replaceMainFragment(new MainPagerFragment(), true);
        }
                
        // Close the panel if it is expanded
        if (slidingPanel != null && slidingPanel.isPanelExpanded()) {
            slidingPanel.collapsePanel();
        }
    }
    
    /**
     * Shows the popular screen. The fragment made here is discarded if one tagged
     * "PopularPagerFragment" already exists, in which case only a detached one is re-attached.
     */
    @Override
    public void showPopular() {
        
        PopularFragment fragment = new PopularFragment();
        
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction tx = fm.beginTransaction();

        PopularFragment oldOne = (PopularFragment) fm.findFragmentByTag("PopularPagerFragment");
        
        if (oldOne != null) {
            if (oldOne.isDetached()) {
                // If it already exists then just attach it    
                tx.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                tx.attach(oldOne);
                            
                tx.commit();
            }
        } else {
            // Clears every back-stack entry first, so the popular screen sits directly above the
            // base content.
            if (fm.getBackStackEntryCount() > 0) {
                try {
                    fm.popBackStack("BACK_STACK_HOME", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                } catch (IllegalStateException e) {
                    // Nothing to pop, don't worry
                }
            }
            
            tx.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            
            tx.replace(R.id.main_container, fragment, "PopularPagerFragment");
            tx.addToBackStack("BACK_STACK_HOME");
                        
            tx.commit();
        }
    }
    
    @Override
    public void search(String query) {
        MixpanelTracker.getInstance(this).track("search.query", "query", query);
        
        showSearchResults(false, query, null);
    }
    
    /**
     * Opens search results for query and label. An already visible search screen only receives the
     * new query, and channelsOnly and label are ignored in that case.
     */
    private void showSearchResults(boolean channelsOnly, String query, Label label) {
        
        FragmentManager fm = getSupportFragmentManager();
        Fragment contentFragment = fm.findFragmentById(R.id.main_container);
        

        if (contentFragment == null || !(contentFragment instanceof SearchResultsFragment)) {
            // channelsOnly selects SearchType.CHANNELS, and otherwise clips and channels are
            // searched together.
            SearchType search = channelsOnly ? SearchType.CHANNELS : SearchType.CLIPS_AND_CHANNELS; 
            
            SearchResultsFragment fragment = 
                    SearchResultsFragment.newInstance(search, query, label);
            
            // The flags keep the existing back stack and push the search screen on top, so Back
            // returns to the previous screen.
            showSearchFragment(fragment, search, query, label, true, true);
        } else {
            SearchResultsFragment fragment = (SearchResultsFragment) contentFragment;
            fragment.setQuery(query);
        }
    }
    
    /**
     * The panel accepts drags only while a current clip exists. A null channelStore counts as no
     * clip.
     */
    @Override
    public void updatePlayerPanelEnabled() {
                
        if (slidingPanel != null) {
            if ((channelStore == null ? null : channelStore.getCurrentClip()) == null) {
                slidingPanel.setEnabled(false);
            } else {
                slidingPanel.setEnabled(true);
            }
        }
    }

    /**
     * Unlike updatePlayerPanelEnabled, this also makes the panel visible, and it reads
     * channelStore without a null check.
     */
    @Override
    public void showPlayerPanel() {
        if (slidingPanel != null) {
            if (channelStore.getCurrentClip() == null) {
                slidingPanel.setEnabled(false);
            } else {
                slidingPanel.setEnabled(true);
            }
            
            slidingPanel.showPanel();
        }
    }

    /**
     * Does nothing when there is no current clip, so Back and toggles cannot open an empty player.
     */
    @Override
    public void togglePlayerPanel() {
        if (slidingPanel != null && channelStore != null && channelStore.getCurrentClip() != null) {
            if (slidingPanel.isPanelExpanded()) {
                slidingPanel.collapsePanel();
            } else {
                slidingPanel.expandPanel();
            }
        }
    }

    public void showPremiumPlaylistDialog() {
        // A new dialog is built only when none exists or the previous one has closed, so repeated
        // rejected adds do not stack dialogs.
        if (limitedDialog == null || !limitedDialog.isShowing()) {
            
            limitedDialog = new PremiumEnrollDialog(this, 
                    R.string.lbl_premium_unlimited_playlist_header,
                    R.string.lbl_premium_unlimited_playlist_subheader,
                    R.drawable.icon_premium_alert_unlimited,
                    R.string.lbl_premium_unlimited_playlist,
                    false,
                    "limited_playlist");
            
            limitedDialog.show();
        }
    }
    
    /**
     * Back is handled in order. An expanded panel collapses first. Otherwise a visible pager may
     * consume the press by returning to its feed. Only then does default handling pop the back
     * stack or finish.
     */
    @Override
    public void onBackPressed() {
        
        if (slidingPanel != null && slidingPanel.isPanelExpanded()) {
            
            slidingPanel.collapsePanel();
        } else {
            
            boolean handled = false;
            
            FragmentManager fm = getSupportFragmentManager();
            Fragment contentFragment = fm.findFragmentById(R.id.main_container);
            
            if (contentFragment instanceof MainPagerFragment) {
               if (((MainPagerFragment) contentFragment).returnToFeed()) {
                   handled = true;
               }
            }
            
            if (!handled) {
                super.onBackPressed();
                
                // Applies the pop immediately, so lookups of R.id.main_container that follow see
                // the new content rather than the popped one.
                fm.executePendingTransactions();
            }            
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
                
        UmanoApplication app = (UmanoApplication) getApplication();

        getMenuInflater().inflate(R.menu.activity_home, menu);
                    
        searchMenuItem = menu.findItem(R.id.menu_item_search);
        
        // The SearchView is built and wired once. Later menu inflations reuse it, keeping its
        // listeners.
        if (searchView == null) {
            searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
            
            searchView.setQueryHint(getResources().getString(R.string.search_hint));
            
            // Get the SearchView and set the searchable configuration
            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            // Uses this activity's searchable configuration from the SearchManager.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setOnQueryTextListener(new HomeSearchListener(this));
            searchView.setOnQueryTextFocusChangeListener(new SearchFocusListener(this));
            searchView.setIconifiedByDefault(true);
        }
        
        // Needed on every call, because each inflation creates a new menu item without the kept
        // view.
        searchMenuItem.setActionView(searchView);
        
        return true;
    }
        
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        
        // A null event goes straight to the default dispatch without reading a key code.
        if (event == null) {
            return super.dispatchKeyEvent(event);
        }
        
        int keyCode = event.getKeyCode();
        
        // Only a non-down Back event is intercepted, and only while the search view is expanded
        // and the panel is expanded. In that case the panel collapses and the event is consumed.
        if (event.getAction() != KeyEvent.ACTION_DOWN
                && searchMenuItem != null
                && slidingPanel != null) {
            
            switch (keyCode) {
                
                case KeyEvent.KEYCODE_BACK:
                    if (searchMenuItem.isActionViewExpanded()
                            && slidingPanel.isPanelExpanded()) {
                        slidingPanel.collapsePanel();
                        return true;
                    }
                    break;
            }
        }
        
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        
        UmanoApplication app = (UmanoApplication) getApplication();
        ActionBar actionBar = getSupportActionBar();
        
        
        // Returning false when there is no user or action bar keeps the menu from being shown.
        // Otherwise every item, search included, is hidden, and the action bar follows the content
        // fragment's FragmentInfo.
        if (app.getCurrentUser() != null && actionBar != null) {
            
            final int n = menu.size();
            for (int i = 0; i < n; ++i) {
                MenuItem item = menu.getItem(i);
                item.setVisible(false);
            }
            
            FragmentManager fm = getSupportFragmentManager();
            Fragment currentFragment = fm.findFragmentById(R.id.main_container);
            
            // Content without FragmentInfo gets a plain bar: empty title, home shown without the
            // up arrow, and the default background.
            if (currentFragment != null && currentFragment instanceof FragmentInfo) {
                FragmentInfo info = (FragmentInfo) currentFragment;
                
                String title = info.getTitle(this);
                String subtitle = info.getSubtitle(this);
                
                // A custom view takes priority over a title, and an empty title leaves the title
                // text empty. The bar background follows isTransparentHeader().
                if (info.getHeaderView() != null) {                    
                    actionBar.setDisplayShowTitleEnabled(false);
                    actionBar.setDisplayShowCustomEnabled(true);
                    actionBar.setDisplayShowHomeEnabled(false);
                    actionBar.setDisplayHomeAsUpEnabled(false);
                    actionBar.setCustomView(info.getHeaderView());
                } else if (!TextUtils.isEmpty(title)) {
                    
                    actionBar.setDisplayShowTitleEnabled(true);
                    actionBar.setDisplayShowCustomEnabled(false);
                    actionBar.setDisplayShowHomeEnabled(true);
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    
                    actionBar.setTitle(title);
                    actionBar.setSubtitle(subtitle);
                } else {
                                        
                    actionBar.setDisplayShowTitleEnabled(false);
                    actionBar.setDisplayShowCustomEnabled(false);
                    actionBar.setDisplayShowHomeEnabled(true);
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    
                    actionBar.setTitle("");
                }
                
                // Transparent headers use the borderless background so the content shows through.
                if (info.isTransparentHeader()) {
                    actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_background_borderless));
                } else {
                    actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_background));
                }
            } else {
                
                actionBar.setTitle("");
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_background));
            }
            
            return true;
        }
                
        return false;
    }
    
    /**
     * Returns true only when the user is signed in and the store accepts the clip. A signed-out
     * user returns false after the prompt, and a rejected add returns false after the premium
     * dialog.
     */
    @Override
    public boolean addToMyPlaylist(String clipId, View source, String from) {
        
        // Proceeds only when requireSignUp returns false. A rejected add shows the premium dialog
        // and returns false.
        if (!requireSignUp(R.string.lbl_login_dialog_text_add_to_playlist, "playlist")) {
            
            if (!channelStore.addClipToMyPlaylist(clipId, getResources())) {
                showPremiumPlaylistDialog();
                return false;
            } else {
                MixpanelTracker.getInstance(this).track("playlist.add", "from", (from == null ? "" : from));
                    
                // The add is logged to the sync queue and flushed at once.
                ClipActionQueue queue = channelStore.getSyncManager();
                
                queue.logPlaylist(clipId);
                
                queue.flush();
                    
                return true;
            }
        }
        
        return false;
    }

    /**
     * Returns true once the user is signed in, without checking the store's result.
     */
    @Override
    public boolean removeFromMyPlaylist(String clipId, View v) {
        
        if (!requireSignUp(R.string.lbl_login_dialog_text_add_to_playlist, "playlist")) {
                
            channelStore.removeClipFromMyPlaylist(clipId, getResources());
            
            return true;
        }
        
        return false;
    }

    /**
     * Returns null when no user is signed in, for clip ids without args, and for unknown ids.
     * Otherwise an ApiLoader wraps the request built for the id.
     */
    @Override
    public Loader<ApiResponse> onCreateLoader(int id, Bundle args) {
        
        UmanoApplication app = (UmanoApplication) getApplication();
        
        if (app.getCurrentUser() == null) {
            return null;
        }
                
        ApiRequest request = null;
        
        // LOADER_LOAD_CLIP and LOADER_LOAD_CLIP_DIALOG share this branch and build the same
        // CLIP_LOAD request. They differ only in how onLoadResult uses the clip.
        switch (id) {
            case LOADER_LOAD_CLIP:
            case LOADER_LOAD_CLIP_DIALOG:
                // startRefreshing switches every registered refresh spinner on while the request runs. The
                // stopRefreshing calls in onLoadResult turn them off.
                startRefreshing();
                
                if (args == null) {
                    return null;
                }
                
                String clipId = args.getString("extra_clip_id");
                
                request = new ApiRequest(ApiEndpoint.CLIP_LOAD, clipId, null);
                break;                
            case LOADER_LOG_OUT:
                
                startRefreshing();
                
                List<NameValuePair> params = new LinkedList<NameValuePair>();
                
                // The timezone is sent as whole hours in decimal, so an offset of -5 becomes "-5".
                int offsetHours = UmanoApplication.getTimezoneOffsetHours();

                params.add(new BasicNameValuePair("timezone", offsetHours + ""));
                
                // Only send the device token if one is registered
                String token = app.getPushRegistrationId();
                // The device_token parameter is left out entirely when no push registration id
                // exists.
                if (token != null) {
                    params.add(new BasicNameValuePair("device_token", token));
                }
                
                request = new ApiRequest(ApiEndpoint.USER_LOGOUT, null, params);
                break;
                
            case LOADER_DEFAULTS:
                
                // Fetches app defaults with no id or parameters. onLoadResult stores them only for
                // a DEFAULTS response.
                request = new ApiRequest(ApiEndpoint.DEFAULTS_LOAD, null, null);
                break;
                
            case LOADER_REFRESH_NOTIFICATIONS:
                
                // Notifications are requested for the signed-in user's id, which is known to be
                // non-null because of the check at the top.
                request = new ApiRequest(ApiEndpoint.NOTIFICATIONS_LOAD, 
                        app.getCurrentUser().getMongoId(), 
                        null);
                break;
                
            default:
                return null;
        }
        
        return new ApiLoader(this, request);
    }

    /**
     * Ignores a null loader and any result delivered while the activity is not resumed. Otherwise
     * the loader is destroyed first, so the same result is not delivered again. Then the response
     * is dispatched by loader id.
     */
    public void onLoadResult(Loader<ApiResponse> loader, ApiResponse response) {
        
        UmanoApplication app = (UmanoApplication) getApplication();
        
        if (loader == null || !isResumed()) {
            return;
        }
                        
        getSupportLoaderManager().destroyLoader(loader.getId());
        
        // A null response always shows the server error. An ERROR response does so for clip and
        // logout loads only. Defaults and notification errors fall through, and their type checks
        // below ignore them.
        if (response == null) {
            stopRefreshing();
            showStatus(getResources().getString(R.string.error_server_error));
            return;
        } else if (loader.getId() != LOADER_DEFAULTS 
                && loader.getId() != LOADER_REFRESH_NOTIFICATIONS 
                && response.getType() == ResponseType.ERROR) {
            stopRefreshing();
            Log.e(TAG, response.getError());
            showStatus(getResources().getString(R.string.error_server_error));
            return;
        }
        
        switch (loader.getId()) {
            case LOADER_LOG_OUT:
                handleLogoutResult(response);
                break;
            case LOADER_LOAD_CLIP:
                
                // Intentional pass through
                
            case LOADER_LOAD_CLIP_DIALOG:
                
                // The dialog variant stores and browses the clip without checking the response
                // type. The play variant requires a CLIP response and otherwise reports a server
                // error.
                if (loader.getId() == LOADER_LOAD_CLIP_DIALOG) {
                    channelStore.putClip(response.getClip());
                    
                    stopRefreshing();
                    
                    // Posting lets the clip dialog open after this loader callback returns.
                    uiHandler.post(new ClipBrowseRunnable(this, response));                    
                } else if (response.getType() == ResponseType.CLIP) {
                
                    channelStore.putClip(response.getClip());
                    
                    stopRefreshing();
                    
                    // The clip stored just above is opened for playback once the loader callback
                    // has returned.
                    uiHandler.post(new ClipOpenRunnable(this, response));
                } else {
                    stopRefreshing();
                    showStatus(getResources().getString(R.string.error_server_error));
                }
                break;
            case LOADER_DEFAULTS:
                
                if (response.getType() == ResponseType.DEFAULTS) {
                    
                    // Only a DEFAULTS response replaces the stored defaults. Any other type leaves
                    // them unchanged.
                    app.setDefaults(response.getDefaults());
                }                
                break;
                
            case LOADER_REFRESH_NOTIFICATIONS:
                
                if (response.getType() == ResponseType.NOTIFICATIONS) {
                    
                    // Locked on channelStore so the notification list is replaced and its
                    // listeners notified as one step. getUnreadCount() supplies the unread count
                    // that updateNotificationCount hands to the pager's badge.
                    synchronized (channelStore) {
                        // An existing list is reused and its items replaced. A new list is created
                        // only on the first load.
                        NotificationList notifications = channelStore.getNotifications();
                        
                        if (notifications == null) {
                            notifications = new NotificationList();
                        }
                        
                        notifications.setItems(response.getNotifications());
                        channelStore.putNotifications(notifications);
                        
                        // The unread count is computed from the list after its items are replaced.
                        updateNotificationCount(notifications.getUnreadCount());
                    }                    
                }
                
                if (response.getType() == ResponseType.CLIP) {
                    
                    channelStore.putClip(response.getClip());
                    
                    stopRefreshing();
                    
                    uiHandler.post(new ClipBrowseRunnable(this, response));
                }
                break;
        }
    }
    
    @Override
    public void onLoaderReset(Loader loader) {        
    }
    
    /**
     * Only an EMPTY response counts as a successful logout. Any other type stops the spinners and
     * shows the server error, leaving the user signed in.
     */
    public void handleLogoutResult(ApiResponse response) {
        
        if (response.getType() != ResponseType.EMPTY ) {
            stopRefreshing();
            showStatus(getResources().getString(R.string.error_server_error));
        } else {
            MixpanelTracker.getInstance(this).track("user.logout");
            
            UmanoApplication app =  (UmanoApplication) getApplication();
            
            // Call this even if we're not logged in via facebook
            Session session = Session.getActiveSession();
            // A Facebook Session is closed and its token cleared before the static active session
            // is reset to null.
            if (session != null) {
                session.closeAndClearTokenInformation();
                Session.setActiveSession(null);                          
            }
            
            contentFragment.reset();
            
            // Push unregistering mirrors the registration in onCreate and is likewise skipped on
            // an "sdk" product.
            if (!"sdk".equals(Build.PRODUCT)) {
                app.unregisterForPush();
            }
                                    
            // Disconnect all services
            unbindStreamingService();
            // Both service bindings are dropped before playback stops and local data is cleared.
            unbindCastService();
            
            // Stop playback
            playbackController.stop(true);
            
            finish();
            
            // Cleanup the clip downloader
            ClipDownloader.getInstance(app).reset();
            // Stored clips and channels, the current user and the app defaults are all cleared.
            // The next onCreate would then route to startup, because its user and defaults check
            // fails.
            channelStore.clearAll();
            app.setCurrentUser(null);
            app.clearDefaults();

            // Reset the rating prompts.
            AppRater.resetPrompts(this);
            
            // Go back to the startup screen.
            startActivityForResult(new Intent().setClass(this, StartupActivity.class), 0);
            // The fade animations apply to the transition into the startup screen.
            overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            finish();
        }
    }
    
    /**
     * Branch order matters. A RESULT_LOAD_PLAYLIST result with a channel id wins for any request
     * code. Onboarding comes next. A comments result counts only while a dialog reference exists.
     * Everything else is forwarded to the visible content fragment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_LOAD_PLAYLIST
                && data != null && data.hasExtra("EXTRA_CHANNEL_ID")) {

            String currentId = data.getStringExtra("EXTRA_CHANNEL_ID");
            showChannel(channelStore.getChannel(currentId));
        } else if (requestCode == REQUEST_ONBOARDING) {
            
            if (resultCode == RESULT_OK) {
                
                // A completed onboarding refreshes the content and queues the welcome for the next
                // onResume.
                refreshContent(true);
                
                welcomePending = true;
            } else {
                // Leaving onboarding without RESULT_OK closes the home screen too.
                finish();
            }
        } else if (requestCode == REQUEST_COMMENTS && dialog != null) {
            // An open dialog reloads its clip after comments change. With the dialog closed, the
            // content refreshes instead.
            if (resultCode == RESULT_OK && dialog.isShowing()) {
                dialog.refreshClip();
            } else if (resultCode == RESULT_OK) {
                refreshContent(true);
            }
        } else {
            
            FragmentManager fm = getSupportFragmentManager();
            Fragment contentFragment = fm.findFragmentById(R.id.main_container);                
            
            // Results such as REQUEST_SUBMISSION go to whichever fragment currently fills the
            // container.
            contentFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // The active Facebook Session is saved into outState so it can be restored with the
        // activity.
        Session session = Session.getActiveSession();
        if (session != null) {
            Session.saveSession(session, outState);
        }
        
        // Store whether the panel is expanded
        outState.putBoolean(EXTRA_PLAYER_EXPANDED, slidingPanel.isPanelExpanded());
    }
    
    /**
     * A null config is ignored, and any other is pushed as a new clip list.
     */
    @Override
    public void showPlaylist(
            PlaylistConfig config) {
        
        if (config != null) {
            showPlaylistFragment(config);
        }
    }
    
    /**
     * Pushes a new ChannelListFragment for the catalog config, with the list and header options,
     * each time it is called.
     */
    @Override
    public void showCatalog(CatalogConfig config, 
            boolean isList, 
            int showHeader) {
        
        if (config != null) {
                            
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction tx = fm.beginTransaction();
            
            tx.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            tx.replace(R.id.main_container, 
                    ChannelListFragment.newInstance(config, isList, showHeader));
            
            tx.addToBackStack("BACK_STACK_HOME");
            
            tx.commit();
        }
    }

    @Override
    public void onStateChanged(PlayerState state) {
        
        // Service binding starts only when playback reaches PLAYING.
        if (state == PlayerState.PLAYING) {
            bindStreamingService();
            bindCastService();
        }
        
        if (state == PlayerState.ERROR) {
            
            // A playback error is reported as a streaming failure when a network is available, and
            // as no connection otherwise.
            showStatus(getResources().getString(isNetworkAvailable() ? R.string.error_streaming_failed : R.string.error_no_connection));
        }
    }
    
    /**
     * Returns the key for channelStore.getPlaylist: the pager's feed title, or the clip list's
     * playlist id. It falls back to RECOMMENDED's string when the content is neither type or gives
     * null.
     */
    public String currentPlaylistKey() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment currentFragment = fm.findFragmentById(R.id.main_container);
        
        String feedTitle;
        
        if (currentFragment instanceof MainPagerFragment) {
            
            feedTitle = ((MainPagerFragment) currentFragment).getFeedTitle();
            
            if (feedTitle != null) {
                return feedTitle;
            }
        } else if (currentFragment instanceof ClipListFragment) {
            
            feedTitle = ((ClipListFragment) currentFragment).getPlaylistId();
            
            if (feedTitle != null) {
                return feedTitle;
            }
        }
        
        return PlaylistType.RECOMMENDED.toString();
    }

    @Override
    public void playCurrentPlaylist() {
        
        if (channelStore != null) {
            Playlist playlist = channelStore.getPlaylist(currentPlaylistKey());
            // A playlist not yet in the store shows a loading toast. Otherwise playback starts at
            // its first position through playClipAt.
            if (playlist == null) {
                Toast.makeText(this, 
                        R.string.lbl_content_loading, 
                        Toast.LENGTH_LONG).show();
            } else {
                playClipAt(playlist.getPlaylistId(), 0);
            }
        }
    }

    @Override
    public void showComments(String clipId, boolean focusInput) {
        
        UmanoApplication app = (UmanoApplication) getApplication();
        // Comments open only for a signed-in user and a non-null clip id.
        if (app.getCurrentUser() != null && clipId != null) {
            
            Intent intent = new Intent(this, CommentsActivity.class);
            intent.putExtra("extra_clip_id", clipId);
            intent.putExtra("extra_focus", focusInput);
            // The result returns under REQUEST_COMMENTS and may refresh the open dialog or the
            // content.
            startActivityForResult(intent, REQUEST_COMMENTS);
            overridePendingTransition(R.anim.activity_open_pullup, R.anim.activity_close_scale);
        }
    }

    @Override
    public void showSubmission() {
                        
        // The submission screen opens only when requireSignUp returns false. Its result is
        // forwarded to the content fragment.
        if (!requireSignUp(R.string.lbl_login_dialog_sumbit, "submit")) {
            
        	Intent i = new Intent(this, SubmissionActivity.class);
            startActivityForResult(i, REQUEST_SUBMISSION);
            overridePendingTransition(R.anim.activity_open_pullup, R.anim.activity_close_scale);
        }
    }

    @Override
    public void showChannel(Channel msg) {
        
        if (msg != null) {
            
            // The panel is collapsed and any dialog closed even when the channel is already on
            // screen and nothing is pushed.
            slidingPanel.collapsePanel();
            
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction tx = fm.beginTransaction();
            
            Fragment contentFragment = fm.findFragmentById(R.id.main_container); 
            
            // A new channel screen is pushed unless the same channel is already showing, compared
            // with equals.
            if (contentFragment == null 
                    || !(contentFragment instanceof ChannelFragment)
                    || !msg.equals(((ChannelFragment) contentFragment).getChannel())) {
                             
                // Use the stored channel if it was fetched more recently
                Channel deeperMsg = channelStore.getChannel(msg.getId());
                // An unknown channel is stored, and a more recently fetched stored copy replaces
                // the passed one.
                if (deeperMsg == null) {
                    channelStore.putChannel(msg);
                } else if (deeperMsg.getLastNetworkFetchTime() > msg.getLastNetworkFetchTime()) {
                    // With stored fetch time 2000 and passed fetch time 1000, the stored copy is
                    // shown. Equal times keep the passed channel.
                    msg = deeperMsg;
                }
                                
                tx.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                tx.replace(R.id.main_container, ChannelFragment.newInstance(msg));
                tx.addToBackStack("BACK_STACK_HOME");
                tx.commit();    
                
                MixpanelTracker.getInstance(this).track("channel.select");
            }            
        }
    }

    @Override
    public void showLabel(Label label) {        
        
        // A label opens a channels-only search with an empty query, filtered by that label.
        showSearchResults(true, "", label);
        
        MixpanelTracker.getInstance(this).track("channel.add");
    }
    
    /**
     * Sees every touch before the child views and always passes it on. Showing or hiding the panel
     * is therefore a side effect, and no event is ever consumed here.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Track vertical drags above the panel to show or hide it.
        final int action = MotionEventCompat.getActionMasked(ev);
        final float x = ev.getX();
        final float y = ev.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // Tracking starts only on a down touch above the bottom strip of getPanelHeight()
                // pixels, and only while the panel is not expanded. For example, a 1920px layout
                // with a 120px panel tracks touches with y below 1800.
                if (!slidingPanel.isPanelExpanded()
                        && y < slidingPanel.getHeight() - slidingPanel.getPanelHeight()) {
                    touchTracking = true;
                    touchDownX = (int) x;
                    touchDownY = (int) y;
                }
                break;
            }
    
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                // Lifting or cancelling the touch ends tracking, so the next gesture needs a new
                // qualifying down touch.
                touchTracking = false;
                break;
            }
                
            case MotionEvent.ACTION_MOVE: {
                if (touchTracking) {
                    // Distances are measured from the latest origin, which is moved after each
                    // show or hide, not from the first down position.
                    final int dx = (int) Math.abs(x - touchDownX);
                    final int dy = (int) Math.abs(y - touchDownY);
                    
                    // A mostly vertical move past touchSlop shows the panel when moving down and
                    // hides it when moving up, then moves the origin. Each further call therefore needs
                    // another touchSlop of travel. With touchSlop 16 and a down at y=300, a move
                    // to y=320 (dy 20) shows the panel and the origin becomes 320.
                    if (dy > touchSlop && dx < dy) {
                        if (y > touchDownY) {
                            slidingPanel.showPanel();
                        } else {
                            slidingPanel.hidePanel();
                        }
                        
                        touchDownX = (int) x;
                        touchDownY = (int) y;                        
                        
                        break;
                    } else if (dx > touchSlop && dy < touchSlop) {
                        
                        // A mostly horizontal move farther than touchSlop, with vertical travel
                        // under touchSlop, also shows the panel and resets the origin.
                        slidingPanel.showPanel();
                        
                        touchDownX = (int) x;
                        touchDownY = (int) y;
                    }
                }
                break;
            }
        }
        
        return super.dispatchTouchEvent(ev);
    }
    
    /**
     * A static nested receiver needs no activity instance. It passes the intent's
     * EXTRA_COALESCED_KEY extra to NotificationHelper.clearCoalescedNotifications when the
     * broadcast arrives.
     */
    public static class CoalescedNotificationsClearedReceiver extends
            BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            NotificationHelper.clearCoalescedNotifications(context,
                    intent.getStringExtra("EXTRA_COALESCED_KEY"));
        }
    }
}
