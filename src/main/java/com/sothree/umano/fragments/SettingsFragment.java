/*
 * Builds and runs a settings list for the current user and saves each change either to local
 * application flags or to the server. The user clicks a row in onListItemClick, which checks the
 * row's preconditions, updates the row icon, stores the new value, records an analytics event and,
 * for server-side settings, restarts a numbered loader. onCreateLoader turns that loader id into
 * an API request, and handleLoadResult applies the response through updateUser, which replaces the
 * cached user and rebuilds every row with buildSettingsItems. Facebook and Google sign-in, plus
 * the login-state callbacks from the activity's ContentFragment, trigger refreshes of the same
 * list.
 */
package com.sothree.umano.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;
import com.sothree.umano.AppEnvironment;
import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.activities.BaseActivity;
import com.sothree.umano.activities.ChangePasswordActivity;
import com.sothree.umano.activities.EditProfileActivity;
import com.sothree.umano.activities.PremiumActivity;
import com.sothree.umano.adapter.SettingsAdapter;
import com.sothree.umano.data.ClipDownloader;
import com.sothree.umano.data.DataManager;
import com.sothree.umano.data.Playlist.PlaylistConfig;
import com.sothree.umano.data.PlaylistType;
import com.sothree.umano.data.SettingItem;
import com.sothree.umano.data.SettingKey;
import com.sothree.umano.data.User;
import com.sothree.umano.dialog.AlarmCallback;
import com.sothree.umano.dialog.AlarmDialog;
import com.sothree.umano.dialog.AlertDialog;
import com.sothree.umano.dialog.DownloadLimitDialog;
import com.sothree.umano.dialog.JingleSelectionDialog;
import com.sothree.umano.dialog.PremiumEnrollDialog;
import com.sothree.umano.login.FacebookLoginHelper;
import com.sothree.umano.network.ApiEndpoint;
import com.sothree.umano.network.ApiLoader;
import com.sothree.umano.network.ApiRequest;
import com.sothree.umano.network.ApiResponse;
import com.sothree.umano.network.NullApiTask;
import com.sothree.umano.network.ResponseType;
import com.sothree.umano.util.AppRater;
import com.sothree.umano.util.MixpanelTracker;
import com.sothree.umano.util.StorageUtils;
import com.sothree.umano.widgets.Toaster;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Serves as the list fragment, the loader callback for API responses, the alarm dialog callback,
 * the login-state listener and the refresh target, so the list and the loaders share the user and
 * adapter fields below.
 */
public final class SettingsFragment extends ActivityAwareListFragment implements LoaderManager.LoaderCallbacks<ApiResponse>, AlarmCallback, LoginStateListener, Refreshable
{
    private static final String TAG = "SettingsFragment";
    /**
     * Package-private, so other classes in this package can reach it; it holds the rows last built
     * by buildSettingsItems.
     */
    SettingsAdapter settingsAdapter;
    /**
     * Cached current user; it is read when building rows and when encoding update requests, and
     * updateUser replaces it after each successful load.
     */
    private User user;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Last toast shown, kept so showToast can cancel it before showing the next one.
     */
    private Toast toast;
    /**
     * Set from the launching intent and consumed once by refresh, when a user object is available.
     */
    private boolean startFacebookConnect = false;

    //accounts
    FacebookLoginHelper facebookConnector;

    /**
     * Reads the current user once from the application, and then reads a one-shot request to start
     * Facebook connect from the activity's intent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        settingsAdapter = new SettingsAdapter(getActivity());
        user = ((UmanoApplication)getActivity().getApplication()).getCurrentUser();

        Bundle myIntentExtras = null;
        if(getActivity() != null && getActivity().getIntent() != null)
        {
            myIntentExtras = getActivity().getIntent().getExtras();
        }

        if(myIntentExtras != null && myIntentExtras.containsKey("extra_start_facebook_connect"))
        {
            startFacebookConnect = myIntentExtras.getBoolean("extra_start_facebook_connect");
            // The extra is removed from the activity's intent, so a later onCreate that reads the
            // same intent does not start the connect flow again.
            getActivity().getIntent().removeExtra("extra_start_facebook_connect");
        }
    }

    /**
     * Registers this fragment with the activity's ContentFragment, so login changes reach
     * onLoginStateChanged; onDetach undoes this.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        BaseActivity baseActivity = (BaseActivity)getActivity();
        if(baseActivity!=null)
        {
            ContentFragment contentFragment = baseActivity.getContentFragment();
            if(contentFragment!=null)
            {
                contentFragment.setLoginStateListener(this);
            }
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        BaseActivity baseActivity = (BaseActivity)getActivity();
        if(baseActivity!=null)
        {
            ContentFragment contentFragment = baseActivity.getContentFragment();
            if(contentFragment!=null)
            {
                // Clearing the listener stops the ContentFragment from calling back into a
                // fragment that is no longer attached.
                contentFragment.setLoginStateListener(null);
            }
        }
    }

    /**
     * The title, subtitle and header view are all null, so this screen supplies none of them.
     */
    @Override
    public String getTitle(Context context)
    {
        return null;
    }

    @Override
    public String getSubtitle(Context context) { return null; }

    @Override
    public View getHeaderView() { return null; }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View layout = inflater.inflate(R.layout.fragment_settings_list, container, false);

        refreshLayout = (SwipeRefreshLayout)layout.findViewById(R.id.refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.umano_orange, R.color.umano_dark_orange);
        // Pull-to-refresh goes through SettingsRefreshListener instead of calling refresh
        // directly.
        refreshLayout.setOnRefreshListener(new SettingsRefreshListener(this));

        // Builds the rows and, when the device is online, starts loader 0 to fetch the user from
        // the server; the adapter itself is attached to the list later, in onResume.
        refresh(true);

        return layout;
    }

    public void showRefreshing()
    {
        if(refreshLayout != null) { refreshLayout.setRefreshing(true); }
    }

    public void hideRefreshing()
    {
        if(refreshLayout != null) { refreshLayout.setRefreshing(false); }
    }

    /**
     * Cancels the previous toast before showing a new one, so quick successive messages replace
     * each other instead of queueing up.
     */
    public void showToast(String message)
    {
        if(toast != null && getActivity() != null) { toast.cancel(); }
        toast = Toaster.makeText(getActivity(), message, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Asks the DataManager for the user's own playlist asynchronously. MyPlaylistDownloadCallback
     * receives the fragment, application, data manager and config so it can act on the result.
     */
    final void downloadMyPlaylist()
    {
        UmanoApplication application = (UmanoApplication)getActivity().getApplication();
        DataManager dataManager = DataManager.getInstance(application);

        PlaylistConfig config = new PlaylistConfig(PlaylistType.MY_PLAYLIST, getResources());
        dataManager.getPlaylistAsync(config, new MyPlaylistDownloadCallback(this, application, dataManager, config));
    }

    /**
     * Refresh the ListView
     */
    @Override
    public void refresh(Boolean forceReloadRemote)
    {
        if(settingsAdapter != null)
        {
            settingsAdapter.setSettings(buildSettingsItems());
            settingsAdapter.notifyDataSetChanged();

            UmanoApplication application = (UmanoApplication)getActivity().getApplication();
            if(forceReloadRemote != null && forceReloadRemote && application.isOnline())
            {
                // restartLoader discards any earlier loader 0 that is still running, so repeated
                // pulls run only the newest request.
                getLoaderManager().restartLoader(0, null, SettingsFragment.this);
            }

            // If the user object gets loaded later, then try to connect facebook
            if(user != null && startFacebookConnect)
            {
                connectFacebook();
                startFacebookConnect = false;
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The adapter is attached on every resume, because onCreateView's refresh only fills it.
        setListAdapter(settingsAdapter);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Destroys every loader id this fragment uses (0 to 4), so no result is delivered while
        // paused; a pending settings update or reload is dropped instead of applied.
        getLoaderManager().destroyLoader(0);
        getLoaderManager().destroyLoader(1);
        getLoaderManager().destroyLoader(2);
        getLoaderManager().destroyLoader(3);
        getLoaderManager().destroyLoader(4);
    }

    /**
     * Dispatches on the clicked row's SettingKey. For toggle rows, the boolean returned by
     * tryLatch is taken as the new state: it redraws the icon, is stored, and is tracked. Rows
     * backed by server fields go through the cached user and loader 3; local-only rows go through
     * application flags.
     */
    @Override
    public void onListItemClick(ListView listView, View v, int position, long id)
    {
        try
        {
            if(getListView() == null)
            {
                return;
            }
        }
        catch(IllegalStateException e)
        {
            Log.e(TAG, "onListItemClick was called before the listview was created; e: " + e);
        }
        SettingItem settingsItem = (SettingItem)getListView().getItemAtPosition(position);

        final UmanoApplication application = (UmanoApplication)getActivity().getApplication();

        // If changing a playlist setting, should have an email address first
        if(settingsItem.getKey() == SettingKey.DOWNLOAD_PLAYLIST || settingsItem.getKey() == SettingKey.DOWNLOAD_PLAYLIST_WIFI_ONLY )
        {
            if(user == null || !user.hasEmail())
            {
                if(activityRef != null && activityRef.get() != null) { activityRef.get().requireSignUp(R.string.toast_login_to_add_to_playlist, "playlist"); }
                return;
            }
            if(!user.isPremium())
            {
                new PremiumEnrollDialog(getActivity(), R.string.lbl_premium_offline_downloading_header, R.drawable.icon_premium_alert_download, R.string.lbl_premium_offline_downloading, false, "download").show();
                return;
            }
        }

        // Turning playlist download on also forces wifi-only on and starts a download. Turning it
        // off cancels the ClipDownloader sync. The rows are rebuilt afterwards because the wifi,
        // speeds, limit and space rows are enabled only while UmanoDownloadPlaylist is set.
        if(settingsItem.getKey() == SettingKey.DOWNLOAD_PLAYLIST)
        {
            boolean setting = settingsItem.tryLatch();
            updateSettingIcon(v, setting);
            application.setFlag("UmanoDownloadPlaylist", setting);
            settingsAdapter.setSettings(buildSettingsItems());
            trackSettingChange("settings.download_playlist", setting);
            if(setting)
            {   // default to wifi setting and download
                application.setFlag("UmanoDownloadPlaylistWifiOnly", true);
                downloadMyPlaylist();
            }
            else
            {
                ClipDownloader.getInstance(application).cancelSync();
            }
            settingsAdapter.setSettings(buildSettingsItems());
            settingsAdapter.notifyDataSetChanged();
        }
        else if(settingsItem.getKey() == SettingKey.DOWNLOAD_PLAYLIST_WIFI_ONLY)
        {
            boolean setting = settingsItem.tryLatch();
            updateSettingIcon(v, setting);
            application.setFlag("UmanoDownloadPlaylistWifiOnly", setting);
            if(!application.getFlag("UmanoDownloadPlaylist"))
            {
                application.setFlag("UmanoDownloadPlaylist", true);
                settingsAdapter.setSettings(buildSettingsItems());
                settingsAdapter.notifyDataSetChanged();
                trackSettingChange("settings.download_playlist", true);
            }
            downloadMyPlaylist();
            trackSettingChange("settings.download_playlist.wifi", setting);
        }
        else if(settingsItem.getKey() == SettingKey.DOWNLOAD_PLAYLIST_ALL_SPEEDS)
        {
            // Only a local flag changes; the download is restarted so it picks up the new choice.
            boolean setting = settingsItem.tryLatch();
            updateSettingIcon(v, setting);
            application.setFlag("UmanoDownloadPlaylistAllSpeeds", setting);
            downloadMyPlaylist();
        }
        else if(settingsItem.getKey() == SettingKey.DOWNLOAD_PLAYLIST_LIMIT)
        {
            // The limit is edited in a dialog, and SaveClickListener handles the saved value.
            new DownloadLimitDialog(getActivity(), new SaveClickListener(this)).show();
        }
        else if(settingsItem.getKey() == SettingKey.NEWS_FLASH_NOTIFICATIONS)
        {
            boolean setting = settingsItem.tryLatch();
            updateSettingIcon(v, setting);
            // Notification options live on the user object. Loader 3 then posts the whole set of
            // push and playlist fields, not only the one that changed.
            user.setSummaryPushes(setting);
            getLoaderManager().restartLoader(3, new Bundle(), this);
        }
        else if(settingsItem.getKey() == SettingKey.AUTOPLAY_NEXT)
        {
            boolean setting = settingsItem.tryLatch();
            updateSettingIcon(v, setting);
            // The flag is stored inverted: turning auto-play on sets UmanoFinitePlay to false, and
            // buildSettingsItems negates it again to show the row.
            application.setFlag("UmanoFinitePlay", ! setting);
            trackSettingChange("settings.autoplay_next", setting);
        }
        else if(settingsItem.getKey() == SettingKey.PLAYLIST_ADD_TO_BOTTOM)
        {
            boolean setting = settingsItem.tryLatch();
            updateSettingIcon(v, setting);
            application.setFlag("UmanoPlaylistAddToBottom", setting);
            // This is a local flag, but loader 3 also sends it to the server as
            // playlist_add_to_bottom.
            getLoaderManager().restartLoader(3, new Bundle(), this);
        }
        else if(settingsItem.getKey() == SettingKey.SKIP_LISTENED)
        {
            boolean setting = settingsItem.tryLatch();
            updateSettingIcon(v, setting);
            application.setFlag("UmanoAutoSkipListened", setting);
            trackSettingChange("settings.skip_listened", setting);
        }
        else if(settingsItem.getKey() == SettingKey.ALARM_CLOCK)
        {
            // The clicked row view is passed to the dialog, which returns it through
            // onAlarmChanged so only that icon is redrawn.
            new AlarmDialog(getActivity(), v, this).show();
        }
        else if(settingsItem.getKey() == SettingKey.INTRO_JINGLE)
        {
            MixpanelTracker.getInstance(getActivity()).track("settings.jingle");
            new JingleSelectionDialog(getActivity(), new RefreshClickListener(this)).show();
        }
        else if(settingsItem.getKey() == SettingKey.DAILY_REMINDERS)
        {
            if(user != null)
            {
                boolean setting = settingsItem.tryLatch();
                updateSettingIcon(v, setting);
                user.setDailyPushes(setting);
                trackSettingChange("settings.notifications.daily", setting);
                getLoaderManager().restartLoader(3, new Bundle(), this);
            }
        }
        else if(settingsItem.getKey() == SettingKey.COMMENT_PUSHES)
        {
            if(user != null)
            {
                boolean setting = settingsItem.tryLatch();
                updateSettingIcon(v, setting);
                user.setCommentPushes(setting);
                trackSettingChange("settings.notifications.comments", setting);
                getLoaderManager().restartLoader(3, new Bundle(), this);
            }
        }
        else if(settingsItem.getKey() == SettingKey.SUBMISSION_NOTIFICATIONS)
        {
            if(user != null)
            {
                boolean setting = settingsItem.tryLatch();
                updateSettingIcon(v, setting);
                user.setVotesPushes(setting);
                trackSettingChange("settings.notifications.submissions", setting);
                getLoaderManager().restartLoader(3, new Bundle(), this);
            }
        }
        else if(settingsItem.getKey() == SettingKey.FRIEND_ACTIVITY)
        {
            // Friend activity and Facebook sharing need a linked Facebook account, which hasUserId
            // reports; otherwise a prompt to log in is shown and nothing changes.
            if(user != null && user.hasUserId())
            {
                boolean setting = settingsItem.tryLatch();
                updateSettingIcon(v, setting);
                user.setFriendPushes(setting);
                trackSettingChange("settings.notifications.friends", setting);
                getLoaderManager().restartLoader(3, new Bundle(), this);
            }
            else
            {
                showToast(getResources().getString(R.string.facebook_please_login));
            }
        }
        else if(settingsItem.getKey() == SettingKey.FACEBOOK_POSTS)
        {
            if(user != null && user.hasUserId())
            {
                boolean setting = settingsItem.tryLatch();
                updateSettingIcon(v, setting);
                if(setting)
                {
                    // Turning sharing on resets the stored Facebook write-permission flag to
                    // false; clearFacebookSession resets the same flag on disconnect.
                    application.setFlag("UmanoFBWritePermissions", false);
                }
                user.setFacebookPosts(setting);
                trackSettingChange("settings.facebook.share_activity", setting);
                getLoaderManager().restartLoader(3, new Bundle(), this);
            }
            else
            {
                showToast(getResources().getString(R.string.facebook_please_login));
            }
        }
        else if(settingsItem.getKey() == SettingKey.EDIT_PROFILE)
        {
            // Intent to start the edit profile activity:
            Intent intent = new Intent(getActivity(), EditProfileActivity.class);
            // Request code 1232 is the one onActivityResult matches to reload the user from the
            // server.
            getActivity().startActivityForResult(intent, 1232);
            getActivity().overridePendingTransition(R.anim.activity_open_pullup, R.anim.activity_close_scale);
            getActivity().overridePendingTransition(R.anim.slideleft, R.anim.slideright);
            MixpanelTracker tracker = MixpanelTracker.getInstance(getActivity());
            tracker.track("settings.personal.email");
        }
        else if(settingsItem.getKey() == SettingKey.CHANGE_PASSWORD)
        {
            // Intent to start the change password activity:
            Intent intent = new Intent(getActivity(), ChangePasswordActivity.class);
            getActivity().startActivityForResult(intent, 0);
            getActivity().overridePendingTransition(R.anim.activity_open_pullup, R.anim.activity_close_scale);
            getActivity().overridePendingTransition(R.anim.slideleft, R.anim.slideright);
            MixpanelTracker tracker = MixpanelTracker.getInstance(getActivity());
            tracker.track("settings.personal.password");
        }
        else if(settingsItem.getKey() == SettingKey.ENABLE_DEBUG_BUILD)
        {
            boolean setting = settingsItem.tryLatch();
            updateSettingIcon(v, setting);
            // Switches the app environment's dev mode; the row's initial state comes from
            // AppEnvironment.isDevApiUrl.
            AppEnvironment.getInstance().setDevMode(setting);
        }
        else if(settingsItem.getKey() == SettingKey.SEND_LOGS)
        {
            try
            {
                // Both failure types, IOException and a missing package name, produce the same log
                // line and toast.
                StorageUtils.sendLogs(getActivity());
            }
            catch(IOException e)
            {
                Log.e(TAG, "Failed to dump logs.");
                Toaster.makeText(getActivity(), "Failed to copy logs", Toast.LENGTH_SHORT).show();
            }
            catch(PackageManager.NameNotFoundException e)
            {
                Log.e(TAG, "Failed to dump logs.");
                Toaster.makeText(getActivity(), "Failed to copy logs", Toast.LENGTH_SHORT).show();
            }
        }
        else if(settingsItem.getKey() == SettingKey.FACEBOOK_CONNECTED)
        {
            // A linked Facebook id leads to the disconnect dialog, and no linked id starts the
            // login flow; the Google row below follows the same pattern using the gaia id.
            if(application.getCurrentUser().hasUserId())
            {
                showFacebookDisconnectDialog();
            }
            else
            {
                connectFacebook();
            }
        }
        else if(settingsItem.getKey() == SettingKey.GOOGLE_CONNECTED)
        {
            if(application.getCurrentUser().hasGaiaId())
            {
                showGooglePlusDisconnectDialog();
            }
            else
            {
                connectGooglePlus();
            }
        }
        else if(settingsItem.getKey() == SettingKey.PREMIUM)
        {
            if(getActivity() != null)
            {
                // Started from the fragment itself with request code 1236; onActivityResult here
                // handles only 1232.
                startActivityForResult(new Intent(getActivity(), PremiumActivity.class), 1236);
                getActivity().overridePendingTransition(R.anim.activity_open_pullup, R.anim.activity_close_scale);
            }
        }
        else if(settingsItem.getKey() == SettingKey.VERSION_INFO)
        {
            // The version row passes true to AppRater.refreshUser.
            AppRater.refreshUser(getActivity(), true);
        }
    }

    /**
     * Sends an event with one "on" property, encoded as a string. For example,
     * trackSettingChange("settings.skip_listened", true) sends "on" = "1", and false sends "0".
     */
    private void trackSettingChange(String poundSeparatedName, boolean setting)
    {
        MixpanelTracker.getInstance(getActivity()).track(poundSeparatedName, "on", setting ? "1" : "0");
    }

    //---------- FACEBOOK LOGIN/STATUS ----------
    private boolean isFacebookSessionOpen()
    {
        Session session = Session.getActiveSession();
        return session != null && session.isOpened();
    }

    /**
     * Keeps the helper in facebookConnector, so onSessionStateChanged can forward session events
     * to it while a login is in progress.
     */
    private void connectFacebook()
    {
        facebookConnector = new FacebookLoginHelper(user);
        facebookConnector.setListener(new SettingsAccountListener(this));
        facebookConnector.startLogin(getActivity(), null);
        MixpanelTracker tracker = MixpanelTracker.getInstance(getActivity());
        tracker.track("settings.facebook.connect");
    }

    private void showFacebookDisconnectDialog()
    {
        // The message differs when the session is not open, so the prompt can describe a broken
        // connection instead of a normal disconnect; OK is wired to FacebookDisconnectListener.
        final AlertDialog dialog = new AlertDialog(getActivity(),
                getResources().getString(R.string.facebook_disconnect_title),
                getResources().getString(isFacebookSessionOpen() ? R.string.facebook_disconnect_prompt : R.string.facebook_disconnect_problem_prompt),
                null,
                getResources().getString(android.R.string.yes));
        dialog.setOkListener(new FacebookDisconnectListener(this, dialog));
        dialog.show();
    }

    //---------- GPLUS LOGIN/STATUS ----------
    private boolean isGooglePlusConnected()
    {
        // Defaults to false unless the host is a BaseActivity whose ContentFragment exists and
        // reports itself connected.
        boolean isGplusConnected = false;
        if(getActivity() != null && getActivity() instanceof BaseActivity)
        {
            ContentFragment c = ((BaseActivity)getActivity()).getContentFragment();
            isGplusConnected = (c == null ? false : c.isConnected());
        }
        return isGplusConnected;
    }

    private void connectGooglePlus()
    {
        // Does nothing when the host is not a BaseActivity or it has no ContentFragment; otherwise
        // PlusUserCallback receives the sign-in result.
        if(getActivity() != null && getActivity() instanceof BaseActivity)
        {
            ContentFragment c = ((BaseActivity)getActivity()).getContentFragment();
            if(c != null)
            {
                c.signIn(user, 0, null, new PlusUserCallback(this));
                MixpanelTracker tracker = MixpanelTracker.getInstance(getActivity());
                tracker.track("settings.gplus.connect");
            }
        }
    }

    private void showGooglePlusDisconnectDialog()
    {
        // Chooses the prompt by the live connection state, as the Facebook dialog does, and wires
        // OK to GplusDisconnectListener.
        final AlertDialog dialog = new AlertDialog(getActivity(),
                getResources().getString(R.string.google_disconnect_title),
                getResources().getString(isGooglePlusConnected() ? R.string.google_disconnect_prompt : R.string.google_disconnect_problem_prompt),
                null,
                getResources().getString(android.R.string.yes));
        dialog.setOkListener(new GplusDisconnectListener(this, dialog));
        dialog.show();
    }

    /**
     * Maps loader ids to requests. Ids 0 and 4 load the user's own record. Id 3 posts every
     * notification and playlist field. Id 1 posts id "0", id 2 posts gaia_id "0", and any other id
     * posts an empty update. With no cached user, every id falls into the update branch and gets a
     * NullApiTask. For example, id 0 with a null user skips the first branch, builds an empty
     * list, and returns NullApiTask.
     */
    @Override
    public Loader<ApiResponse> onCreateLoader(int id, Bundle args)
    {
        Loader<ApiResponse> loader = null;

        // The spinner is shown for every id, and handleLoadResult hides it once a result arrives
        // while the activity is attached.
        showRefreshing();
        if(id == 0 && user != null)
        {
            loader = new ApiLoader(getActivity(), new ApiRequest(ApiEndpoint.USER_SELF_LOAD));
        }
        else if(id == 4 && user != null)
        {
            loader = new ApiLoader(getActivity(), new ApiRequest(ApiEndpoint.USER_SELF_LOAD));
        }
        else
        {
            List<NameValuePair> postValues = new LinkedList<NameValuePair>();
            if(id == 3)
            {
                // Each boolean is encoded as "1" or "0". With only daily pushes on, the post holds
                // daily_pushes=1 and all other push fields 0.
                String dailyPushes = user.isDailyPushes()?"1":"0";
                postValues.add(new BasicNameValuePair("daily_pushes", dailyPushes));
                String commentPushes = user.isCommentPushes()?"1":"0";
                postValues.add(new BasicNameValuePair("comment_pushes", commentPushes));
                String friendPushes = user.isFriendPushes()?"1":"0";
                postValues.add(new BasicNameValuePair("friend_pushes", friendPushes));
                String facebookPosts = user.isFacebookPosts()?"1":"0";
                postValues.add(new BasicNameValuePair("facebook_posts", facebookPosts));
                String summaryAutoAdd = user.isSummaryAutoAddPlaylist()?"1":"0";
                postValues.add(new BasicNameValuePair("summary_auto_add_playlist", summaryAutoAdd));
                String summaryPushes = user.isSummaryPushes()?"1":"0";
                postValues.add(new BasicNameValuePair("summary_pushes", summaryPushes));
                String votesPushes = user.isVotesPushes()?"1":"0";
                postValues.add(new BasicNameValuePair("votes_pushes", votesPushes));
                // Unlike the other fields, this value comes from the application flag, not from
                // the user object, because the add-to-bottom row stores only the flag.
                String newsFlashToBottom = ((UmanoApplication)getActivity().getApplication()).getFlag("UmanoPlaylistAddToBottom")?"1":"0";
                postValues.add(new BasicNameValuePair("playlist_add_to_bottom", newsFlashToBottom));
            }
            else if(id == 1)
            {
                postValues.add(new BasicNameValuePair("id", "0"));
            }
            else if(id == 2)
            {
                postValues.add(new BasicNameValuePair("gaia_id", "0"));
            }

            if(user != null)
            {
                loader = new ApiLoader(getActivity(), new ApiRequest(ApiEndpoint.USER_UPDATE, user.getMongoId(), postValues));
            }
            else
            {
                loader = new NullApiTask(getActivity());
            }
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<ApiResponse> loader, ApiResponse result)
    {
        handleLoadResult(loader, result);
    }

    @Override
    public void onLoaderReset(Loader<ApiResponse> loader)
    {
        // Does nothing on reset; the list keeps the rows built from the last result.
        ;
    }

    /**
     * Returns early when the loader is null or the fragment has no activity. A null result and an
     * ERROR response both show the same server-error toast, and an ERROR also logs its message.
     * Ids 0, 2 and 3 apply the returned user, id 1 also closes the Facebook session, and id 4 only
     * hides the spinner.
     */
    public void handleLoadResult(Loader<ApiResponse> loader, ApiResponse result)
    {
        if(loader == null || getActivity() == null) { return; }

        hideRefreshing();

        if(result == null)
        {
            showToast(getResources().getString(R.string.error_server_error));
        }
        else if(result.getType() == ResponseType.ERROR)
        {
            Log.d(TAG, result.getError());
            showToast(getResources().getString(R.string.error_server_error));
        }
        else
        {
            switch(loader.getId())
            {
                case 0:
                case 2:
                case 3:
                {
                    updateUser(result.getUser());
                    break;
                }
                case 1:
                {
                    clearFacebookSession(result);
                    break;
                }
            }
        }
    }

    /**
     * Ignores a null user or a detached fragment. Otherwise it merges the add-to-bottom setting,
     * publishes the user to the application and this field, and rebuilds all rows.
     */
    void updateUser(User newUser)
    {
        if(newUser != null && getActivity() != null)
        {
            UmanoApplication application = (UmanoApplication)getActivity().getApplication();

            // Keep the locally enabled add-to-bottom flag when the server doesn't have it set
            if(!newUser.isPlaylistAddToBottom() && application.getFlag("UmanoPlaylistAddToBottom"))
            {
                newUser.setPlaylistAddToBottom(true);
            }
            application.setFlag("UmanoPlaylistAddToBottom", newUser.isPlaylistAddToBottom());

            application.setCurrentUser(newUser);
            user = newUser;
            settingsAdapter.setSettings(buildSettingsItems());
            settingsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Applies the returned user before tearing down the session, so the rebuilt rows already show
     * the account as disconnected.
     */
    private void clearFacebookSession(ApiResponse result)
    {
        updateUser(result.getUser());
        Session session = Session.getActiveSession();
        if(session != null)
        {
            // Clearing token information and unsetting the active session makes
            // isFacebookSessionOpen false for later row builds.
            session.closeAndClearTokenInformation();
            Session.setActiveSession(null);
        }
        ((UmanoApplication)getActivity().getApplication()).setFlag("UmanoFBWritePermissions", false);
    }

    /**
     * Returns null when the fragment is detached or no user is cached; otherwise it returns every
     * row, in display order.
     */
    final ArrayList<SettingItem> buildSettingsItems()
    {
        ArrayList<SettingItem> settings = null;

        if(getActivity() != null && user != null)
        {
            settings = new ArrayList<SettingItem>();

            UmanoApplication application = (UmanoApplication)getActivity().getApplication();
            ClipDownloader clipDownloader = ClipDownloader.getInstance(application);

            settings = new ArrayList<SettingItem>();

            // Account and Premium Settings
            settings.add(new SettingItem(SettingKey.HEADING, getString(R.string.lbl_setting_account)));
            // Accounts without an email get only the premium row in this section, so they never
            // see profile, password, debug or connected-account rows.
            if(user != null && user.hasEmail())
            {
                settings.add(new SettingItem(SettingKey.EDIT_PROFILE, getString(R.string.lbl_setting_edit_profile), null, R.drawable.icon_change_name, null));
                settings.add(new SettingItem(SettingKey.CHANGE_PASSWORD, getString(R.string.lbl_setting_change_password), null, R.drawable.icon_changepassword, null));
                settings.add(new SettingItem(SettingKey.PREMIUM, getString(R.string.lbl_manage_premium), null, R.drawable.icon_premium_get, null));

                if(user.isAdmin())
                {
                    settings.add(new SettingItem(SettingKey.ENABLE_DEBUG_BUILD, "[ ADMIN ] Enable Debug Build", R.drawable.icon_debug, AppEnvironment.isDevApiUrl()));
                }
                if(AppEnvironment.isDevModeEnabled())
                {
                    settings.add(new SettingItem(SettingKey.SEND_LOGS, "[ DEBUG ] Send Logs", null, R.drawable.icon_debug, null));
                }

                // Logins here
                settings.add(new SettingItem(SettingKey.HEADING, "Connected Accounts"));
                // The Google row is left out entirely on Kindle devices.
                if(!AppEnvironment.isKindleDevice())
                {
                    if(user.hasGaiaId())
                    {
                        // The name stays "?" unless the Google client is connected. A linked but
                        // disconnected account also shows a warning icon.
                        String accountName = "?";
                        if(isGooglePlusConnected())
                        {
                            accountName = ((BaseActivity)getActivity()).getContentFragment().getGoogleAccount().getDisplayName();
                        }
                        settings.add(new SettingItem(SettingKey.GOOGLE_CONNECTED, "Connected: " + accountName, null, R.drawable.icon_googleplus, isGooglePlusConnected() ? null : R.drawable.ic_action_warning));
                    }
                    else
                    {
                        settings.add(new SettingItem(SettingKey.GOOGLE_CONNECTED, "Connect with Google+", null, R.drawable.icon_googleplus, null));
                    }
                }
                if(user.hasUserId())
                {
                    // The warning icon appears when a Facebook id is linked but no SDK session is
                    // open.
                    settings.add(new SettingItem(SettingKey.FACEBOOK_CONNECTED, "Connected: " + user.getName(), null, R.drawable.icon_facebook, isFacebookSessionOpen() ? null : R.drawable.ic_action_warning));
                    settings.add(new SettingItem(SettingKey.FACEBOOK_POSTS, "Share Activity on Facebook", R.drawable.icon_heart, user.isFacebookPosts()));
                }
                else
                {
                    settings.add(new SettingItem(SettingKey.FACEBOOK_CONNECTED, "Connect with Facebook", null, R.drawable.icon_facebook, null));
                }
            }
            else
            {
                settings.add(new SettingItem(SettingKey.PREMIUM, getString(R.string.lbl_manage_premium), null, R.drawable.icon_premium_get, null));
            }

            //----- Playback Settings -----
            settings.add(new SettingItem(SettingKey.HEADING, "Playback Settings"));
            settings.add(new SettingItem(SettingKey.AUTOPLAY_NEXT, "Auto-play Next Article", R.drawable.icon_autoplay, ! application.getFlag("UmanoFinitePlay")));
            settings.add(new SettingItem(SettingKey.SKIP_LISTENED, "Skip Listened Articles", R.drawable.icon_skiplistened, application.getFlag("UmanoAutoSkipListened")));
            settings.add(new SettingItem(SettingKey.ALARM_CLOCK, getString(R.string.lbl_alarm_clock), R.drawable.icon_sleeptimer, application.getLastAlarmTime() > 0));
            settings.add(new SettingItem(SettingKey.INTRO_JINGLE, "Intro Jingle: " + application.getJingle(), null, R.drawable.icon_gingle, null));

            //----- Playlist Settings -----
            settings.add(new SettingItem(SettingKey.HEADING, "Playlist Settings"));
            if(user != null && user.hasEmail())
            {
                settings.add(new SettingItem(SettingKey.PLAYLIST_ADD_TO_BOTTOM, "Add to Bottom of Playlist", R.drawable.icon_premium_reorder, application.getFlag("UmanoPlaylistAddToBottom")));
            }
            // The wifi, speeds, limit and space rows below take their enabled state from this same
            // flag, so they are greyed out whenever playlist download is off.
            settings.add(new SettingItem(SettingKey.DOWNLOAD_PLAYLIST, "Download My Playlist", R.drawable.icon_download, application.getFlag("UmanoDownloadPlaylist")));

            SettingItem wifiSetting = new SettingItem(SettingKey.DOWNLOAD_PLAYLIST_WIFI_ONLY, "Download On Wi-Fi Only", R.drawable.icon_wireless, application.getFlag("UmanoDownloadPlaylistWifiOnly"));
            wifiSetting.setEnabled(application.getFlag("UmanoDownloadPlaylist"));
            settings.add(wifiSetting);// only enabled when downloading the playlist is set

            SettingItem speedsSetting = new SettingItem(SettingKey.DOWNLOAD_PLAYLIST_ALL_SPEEDS, getString(R.string.lbl_settings_download_all_speeds), R.drawable.icon_download_speed, application.getFlag("UmanoDownloadPlaylistAllSpeeds"));
            speedsSetting.setEnabled(application.getFlag("UmanoDownloadPlaylist"));
            settings.add(speedsSetting);

            // A stored value of -1 means no limit and is shown as "All". Any other count, such as
            // 10, is formatted into lbl_settings_number_of_clips_first, and that text then goes
            // into the row label.
            String numberOfClips = application.getNumClipsDownload() != -1 ? getString(R.string.lbl_settings_number_of_clips_first, application.getNumClipsDownload()) : "All";
            SettingItem limitSetting = new SettingItem(SettingKey.DOWNLOAD_PLAYLIST_LIMIT, getString(R.string.lbl_settings_number_of_clips, numberOfClips), null, R.drawable.icon_download_limit, null);
            settings.add(limitSetting);
            limitSetting.setEnabled(application.getFlag("UmanoDownloadPlaylist"));

            float megabytesFree = StorageUtils.getAvailableSpaceMb(getActivity());
            // The label shows the storage kind (SD card or internal memory), the megabytes already
            // downloaded and the megabytes still free.
            SettingItem spaceSetting = new SettingItem(SettingKey.TEXT_INFORMATION, getString(R.string.lbl_settings_space, (StorageUtils.storageRemovable ? getString(R.string.lbl_sd_card) : getString(R.string.lbl_internal_memory)), clipDownloader.getDownloadedMegabytes(), megabytesFree));
            spaceSetting.setEnabled(application.getFlag("UmanoDownloadPlaylist"));
            settings.add(spaceSetting);

            //----- User Notification Settings -----
            settings.add(new SettingItem(SettingKey.HEADING, "Notifications"));
            if(user != null && user.hasEmail())
            {
                settings.add(new SettingItem(SettingKey.FRIEND_ACTIVITY, "Friend Activity", R.drawable.icon_friend_activity, user.isFriendPushes()));
                settings.add(new SettingItem(SettingKey.COMMENT_PUSHES, "Comment Replies", R.drawable.ic_media_comment, user.isCommentPushes()));
                settings.add(new SettingItem(SettingKey.SUBMISSION_NOTIFICATIONS, "Recorded Submissions", R.drawable.icon_setting_submissions, user.isVotesPushes()));
            }
            // Trending and breaking-news rows are shown to every user, including accounts without
            // an email.
            settings.add(new SettingItem(SettingKey.DAILY_REMINDERS, "Trending Articles", R.drawable.icon_reminders, user.isDailyPushes()));
            settings.add(new SettingItem(SettingKey.NEWS_FLASH_NOTIFICATIONS, "Breaking News Alerts", R.drawable.icon_premium_summary, user.isSummaryPushes()));

            settings.add(new SettingItem(SettingKey.HEADING, "Version Information"));
            settings.add(new SettingItem(SettingKey.VERSION_INFO, getString(R.string.lbl_settings_version, UmanoApplication.getAppVersion())));
        }

        return settings;
    }

    /**
     * Redraws only the clicked row's right-hand image, giving instant feedback without rebuilding
     * the adapter; the stored value is set separately by the caller.
     */
    private void updateSettingIcon(View v, boolean setting)
    {
        ImageView settingIcon = (ImageView)v.findViewById(R.id.setting_right_image);
        if(setting)
        {
            settingIcon.setImageResource(R.drawable.icon_setting_on);
        }
        else
        {
            settingIcon.setImageResource(R.drawable.icon_setting_off);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 1232 (edit profile) is handled: it reloads the user through loader 0
        // so edited fields show up.
        switch(requestCode)
        {
            case 1232:
            {
                getLoaderManager().restartLoader(0, null, this);
                break;
            }
        }
    }

    /**
     * Rebuilds the rows without a server reload, then passes the event to the Facebook helper only
     * while its login is not idle.
     */
    public void onSessionStateChanged(Session session, SessionState state, Exception exception)
    {
        refresh(false);
        if(facebookConnector != null && !facebookConnector.isLoginIdle())
        {
            facebookConnector.onSessionStateChanged(session, state, exception);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Detaches the listener from the Facebook helper so it cannot call back into this
        // destroyed fragment.
        if(facebookConnector != null && user.hasUserId())
        {
            facebookConnector.setListener(null);
        }
    }

    /**
     * Called by AlarmDialog with the row view it was given, so only that icon is updated.
     */
    @Override
    public void onAlarmChanged(View v, boolean isEnabled)
    {
        updateSettingIcon(v, isEnabled);
    }

    /**
     * Called through the ContentFragment registration made in onAttach; it rebuilds the rows from
     * local state without contacting the server.
     */
    @Override
    public void onLoginStateChanged()
    {
        refresh(false);
    }
}
