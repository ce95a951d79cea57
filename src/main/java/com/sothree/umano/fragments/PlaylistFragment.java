/*
 * Shows the user's own playlist as a drag-sortable list inside a swipe-refresh layout, with a
 * download-status header and a total-length footer, and swaps among the list, empty, loading and
 * failed views. The playlist comes from DataManager in onCreate or, when it is not in memory, from
 * an asynchronous load whose MyPlaylistLoadCallback posts ShowPlaylistRunnable; the lock field
 * orders that assignment against the check in onCreateView. onResume registers the fragment with
 * the downloader, data manager, playback controller and playlist, and onPause removes those
 * registrations. Sync callbacks and refresh choose the visible view and drive the host's refresh
 * indicator, while loader id 6 sends a playlist generate request.
 */
package com.sothree.umano.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.c;
import com.mobeta.android.dslv.d;
import com.sothree.umano.AppEnvironment;
import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.adapter.ClipListAdapter;
import com.sothree.umano.network.ApiEndpoint;
import com.sothree.umano.network.ApiLoader;
import com.sothree.umano.network.ApiRequest;
import com.sothree.umano.network.ApiResponse;
import com.sothree.umano.network.NullApiTask;
import com.sothree.umano.network.ResponseType;
import com.sothree.umano.audio.PlaybackController;
import com.sothree.umano.audio.PlaybackListener;
import com.sothree.umano.audio.PlayerState;
import com.sothree.umano.data.ChangeListener;
import com.sothree.umano.data.Clip;
import com.sothree.umano.data.ClipDownloader;
import com.sothree.umano.data.ClipNavigation;
import com.sothree.umano.data.DataManager;
import com.sothree.umano.data.DownloadListener;
import com.sothree.umano.data.OnItemUpdatedListener;
import com.sothree.umano.data.Playlist;
import com.sothree.umano.data.Playlist.PlaylistConfig;
import com.sothree.umano.data.PlaylistConfigListener;
import com.sothree.umano.data.PlaylistType;
import com.sothree.umano.data.User;
import com.sothree.umano.dialog.AlertDialog;
import com.sothree.umano.dialog.GeneratePlaylistDialog;
import com.sothree.umano.dialog.PremiumEnrollDialog;
import com.sothree.umano.login.ColorFilterTouchListener;
import com.sothree.umano.util.FormatUtils;
import com.sothree.umano.util.MixpanelTracker;
import com.sothree.umano.util.StorageUtils;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * This class handles the display of the user's playlist and allows the user to
 * navigate through the tracks or edit them.
 */
public class PlaylistFragment extends ActivityAwareListFragment implements
        LoaderCallbacks<ApiResponse>, c,
        PlaybackListener, OnItemUpdatedListener,
        PlaylistConfigListener, DownloadListener, ChangeListener, Refreshable {

    /**
     * Log tag, also used by MyPlaylistLoadCallback.
     */
    static final String TAG = "MyPlaylistFragment";

    /**
     * User's existing content
     */
    /* package */ Playlist playlist;

    /* package */ Object lock;
    /* package */ Boolean listenerAttached;

    /**
     * Header label whose text updateDownloadStatus picks from the online state, the download flags
     * and the downloader's progress.
     */
    private TextView downloadStatusLabel;

    // Data
    /* package */ DataManager playlistManager;
    /* package */ ClipListAdapter playlistAdapter;
    /**
     * Shared controller that this fragment listens to between onResume and onPause; of its
     * callbacks, only onPlay redraws the list.
     */
    private PlaybackController playbackController;

    // UI
    /* package */ DragSortListView listView;
    private TextView downloadButton;
    private TextView playlistLengthLabel;
    /* package */ SwipeRefreshLayout refreshLayout;
    private View emptyPlaylistView;
    private View loadingView;
    private View failedView;
    private ColorFilterTouchListener touchListener;
    /* package */ PopupWindow undoPopup;
    /**
     * Null before onAttach and after onDetach, so a(int) skips the 25 ms vibration while detached.
     */
    private Vibrator vibrator;

    /**
     * These stay null until onCreateOptionsMenu stores them, which is why updateMenuVisibility
     * checks clearPlaylistItem first.
     */
    private MenuItem clearPlaylistItem;
    private MenuItem reversePlaylistItem;
    private MenuItem clearDownloadsItem;
    private MenuItem settingsItem;
    /* package */ ClipDownloader downloadManager;
    /* package */ SparseArray<String> removedClips;

    /**
     * Compared with playlist.size() in updateDownloadStatus to decide whether to re-sum clip
     * durations; the initial -1 differs from any non-negative size.
     */
    private long cachedPlaylistSize = -1;
    /**
     * Sum of the clip durations in whole seconds, shown in the footer; it is -1 until first
     * computed.
     */
    private long totalPlaylistLength = -1;

    /**
     * Needs the host activity, present from onAttach on, to reach the application singletons. The
     * playlist is read synchronously when DataManager already holds it. Otherwise the field stays
     * null and MyPlaylistLoadCallback fills it in later, either before or after onCreateView,
     * which is why lock is created here before the async request goes out.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Enable changing of the menu elements.
        setHasOptionsMenu(true);

        // Managers
        UmanoApplication application = (UmanoApplication) getActivity()
                .getApplication();
        playlistManager = DataManager.getInstance(application);
        downloadManager = ClipDownloader.getInstance(application);
        playbackController = PlaybackController.getInstance(application);

        touchListener = new ColorFilterTouchListener();
        removedClips = new SparseArray<>();
        lock = new Object();
        // Starts false; the playlist listener is added later, in onResume or ShowPlaylistRunnable.
        listenerAttached = false;

        // The config id built from MY_PLAYLIST is the key for both the in-memory lookup and the
        // async load.
        PlaylistConfig config = new PlaylistConfig(PlaylistType.MY_PLAYLIST,
                getResources());
        this.playlist = playlistManager.getPlaylist(config.id);

        if (this.playlist == null) {
            // Not in memory yet, so load it asynchronously
            if (AppEnvironment.isDevModeEnabled()) {
                Log.i(TAG,
                        "My Playlist wasn't found in memory, loading asynchronously.");
            }
            playlistManager.getPlaylistAsync(config, new MyPlaylistLoadCallback(
                    this, config));
        }
    }

    /* package */ void showPlaylist() {
        // Builds a new adapter on every call, binds it to the playlist with the playlist row
        // layout, then refreshes with reload true when the playlist is expired or has items. For
        // example, an empty playlist that is not expired refreshes with reload false, so no sync
        // is started.
        if (this.playlist != null) {
            this.playlistAdapter = new ClipListAdapter(getActivity());
            this.playlistAdapter.setPlaylist(playlist,
                    R.layout.include_list_item_article_playlist);
            this.setListAdapter(this.playlistAdapter);
            this.refresh(playlist != null
                    && (playlist.isExpired() || playlist.hasItems()));
        }
    }

    /**
     * Adds nothing to the saved state; onCreate looks the playlist up again from DataManager.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Builds the view tree and wires the list: long-press, drag, remove and drop listeners, one
     * header, one footer, and fonts taken from the application by style name. It ends by showing
     * the playlist if that is already known.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
            Bundle savedInstanceState) {
        View vw = inflater.inflate(R.layout.fragment_playlist, parent, false);
        final UmanoApplication application = (UmanoApplication) getActivity()
                .getApplication();

        this.refreshLayout = (SwipeRefreshLayout) vw
                .findViewById(R.id.refresh_layout);
        // android.R.id.list is the id ListFragment looks for, so this DragSortListView becomes the
        // fragment's list.
        this.listView = (DragSortListView) vw.findViewById(android.R.id.list);
        this.listView.setVisibility(View.VISIBLE);
        this.listView.setItemsCanFocus(true);
        this.listView.setOnLongPressListener(this);
        this.listView.setDragListener(new DragEnabledListener(this));
        this.listView.setRemoveListener(new ClipRemoveListener(this));
        this.listView.setDropListener(new ClipMoveListener(this));

        this.emptyPlaylistView = vw
                .findViewById(R.id.layout_empty_playlist);
        this.loadingView = vw.findViewById(R.id.layout_loading_playlist);

        TextView textView = ((TextView) vw
                .findViewById(R.id.playlist_loading_text));
        textView.setTypeface(application.getTypeface("Light"));

        this.failedView = vw
                .findViewById(R.id.layout_loading_playlist_failed);

        textView = ((TextView) vw
                .findViewById(R.id.playlist_loading_failed_text_header));
        textView.setTypeface(application.getTypeface("Regular"));

        textView = ((TextView) vw
                .findViewById(R.id.playlist_loading_failed_text));
        textView.setTypeface(application.getTypeface("Light"));

        Button button = (Button) vw.findViewById(R.id.refresh_button);
        button.setTypeface(application.getDefaultTypeface());
        button.setOnTouchListener(this.touchListener);
        button.setOnClickListener(new ReloadClickListener(this));

        // Add header
        View header = inflater.inflate(R.layout.include_header_my_playlist,
                null);
        // Added as not selectable. As the single header, it shifts every list position by one,
        // which onListItemClick undoes with position - 1.
        this.listView.addHeaderView(header, null, false);
        this.listView.setSelectionAfterHeaderView();

        this.downloadStatusLabel = (TextView) header
                .findViewById(R.id.lbl_download_status);
        this.downloadStatusLabel.setTypeface(application
                .getTypeface("Light"));

        this.downloadButton = (TextView) header
                .findViewById(R.id.download_button);
        this.downloadButton.setTypeface(application.getTypeface("Light"));

        header.findViewById(R.id.header_layout).setOnClickListener(
                new DownloadHeaderClickListener(this));

        // The inflated footer is itself a TextView, so it also serves as the length label that
        // updateDownloadStatus fills.
        this.playlistLengthLabel = (TextView) inflater.inflate(
                R.layout.include_footer_my_playlist, null);
        this.playlistLengthLabel.setTypeface(application.getTypeface("Light"));

        // Add footer
        this.listView.addFooterView(this.playlistLengthLabel, null, false);

        // Holding the lock keeps this read from interleaving with the assignment in
        // MyPlaylistLoadCallback.onSyncFinished. If that callback has already stored the playlist,
        // it is shown here.
        synchronized (lock) {
            if (playlist != null) {
                this.showPlaylist();
            }
        }

        return vw;
    }

    /**
     * Returns no view; the list's own header is added inside onCreateView instead.
     */
    @Override
    public View getHeaderView() {
        return null;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.lbl_playlist_myplaylist);
    }

    @Override
    public String getSubtitle(Context context) {
        return null;
    }

    /**
     * Registers this fragment with the downloader, the queue, the playback controller and, when
     * the playlist is known, the playlist itself; onPause removes each of these. It then replays
     * the application's current queue position through onItemUpdated and rebuilds the download
     * header, so changes made while paused are shown.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null) {
            // The refresh layout is registered with the host activity while resumed and removed
            // again in onPause.
            if (activityRef != null && activityRef.get() != null) {
                activityRef.get().addRefreshLayout(refreshLayout);
            }

            downloadManager.setListener(this);
            playlistManager.addQueueListener(this);
            playbackController.addListener(this);

            // Joins a sync already in progress so that its callbacks reach this fragment; when no
            // sync is active, nothing is registered here.
            if (playlist != null && UmanoApplication.isSyncActive()) {
                playlistManager.addPlaylistListenerIfAbsent(playlist.getConfig(),
                        this);
            }

            // The flag keeps this fragment from being added a second time to a playlist that
            // ShowPlaylistRunnable already registered it on.
            synchronized (lock) {
                if (playlist != null
                        && !listenerAttached) {
                    playlist.addListener(PlaylistFragment.this);
                    listenerAttached = true;
                }
            }

            // Passes null navigation; onItemUpdated uses only the position.
            this.onItemUpdated(((UmanoApplication) getActivity()
                    .getApplication()).getCurrentQueuePosition(), null);
            updateDownloadStatus();
        }
    }

    /**
     * Reverses each registration made in onResume and dismisses the undo popup if it is still
     * showing.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (activityRef != null && activityRef.get() != null) {
            activityRef.get().removeRefreshLayout(refreshLayout);
        }

        downloadManager.setListener(null);
        playlistManager.removeQueueListener(this);
        if (playlist != null) {
            playlistManager.removePlaylistListener(playlist.getConfig(), this);
        }
        playbackController.removeListener(this);

        // Resetting the flag lets the next onResume add the listener again.
        synchronized (listenerAttached) {
            if (playlist != null) {
                playlist.removeListener(this);
                listenerAttached = false;
            }
        }

        if (undoPopup != null && undoPopup.isShowing()) {
            undoPopup.dismiss();
        }
    }

    /**
     * The vibrator service is fetched from the activity each time the fragment attaches.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.vibrator = (Vibrator) activity
                .getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.vibrator = null;
    }

    /**
     * Stores the four items so updateMenuVisibility can show or hide them later; findItem returns
     * null for any item the menu lacks.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        clearPlaylistItem = menu.findItem(R.id.menu_item_clear_playlist);
        reversePlaylistItem = menu
                .findItem(R.id.menu_item_reverse_playlist);
        clearDownloadsItem = menu
                .findItem(R.id.menu_item_clear_downloads);
        settingsItem = menu.findItem(R.id.menu_item_settings);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (getActivity() != null) {
            UmanoApplication application = ((UmanoApplication) getActivity()
                    .getApplication());
            // Visibility is only adjusted once both a playlist and a current user exist; before
            // that, the items keep their current state.
            if (playlist != null && application.getCurrentUser() != null) {
                updateMenuVisibility();
            }
        }
    }

    /**
     * Only the clear item returns true; the other handled items break out of the switch and return
     * false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_item_clear_playlist:
            // A three-choice dialog with a title, no message, and buttons for clearing listened
            // clips or clearing all.
            AlertDialog dialog = new AlertDialog(getActivity(), getResources()
                    .getString(R.string.dialog_clear_title), null,
                    getResources().getString(R.string.lbl_clear_listened),
                    getResources().getString(R.string.lbl_clear_all));
            dialog.setMidListener(new ClearListenedClickListener(this, dialog));
            dialog.setOkListener(new ClearAllClickListener(this, dialog));
            dialog.show();
            return true;
        case R.id.menu_item_reverse_playlist:
            // Reverses the order in DataManager, redraws, and persists through putPlaylist with a
            // null callback; an empty result switches to the empty state.
            if (playlistManager != null && playlistAdapter != null) {
                playlistManager.reversePlaylist(playlist);
                playlistAdapter.notifyDataSetChanged();
                playlistManager.putPlaylist(playlist, null);

                if (playlist.size() == 0) {
                    this.showEmptyState();
                }
            }
            break;
        case R.id.menu_item_clear_downloads:
            downloadManager.reset();
            break;
        case R.id.menu_item_settings:
            if (activityRef != null && activityRef.get() != null) {
                activityRef.get().showSettings();
            }
            break;
        default:
            break;
        }
        return false;
    }

    /**
     * Returns null when getCurrentUser() is null. Id 6 logs a tracking event and builds an
     * ApiLoader for the USER_PLAYLIST_GENERATE endpoint, keyed by the user's id; any other id gets
     * a NullApiTask.
     */
    @Override
    public Loader<ApiResponse> onCreateLoader(int id, Bundle args) {
        Loader<ApiResponse> loader = null;
        UmanoApplication application = ((UmanoApplication) getActivity()
                .getApplication());
        final User me = application.getCurrentUser();

        if (me == null) {
            return null;
        }

        switch (id) {
        case 6:
            List<NameValuePair> requestParams = new LinkedList<>();
            // The generate parameter is sent only when the args carry extra_generate_length. For
            // example, a value of 10 becomes the pair generate="10"; without the key, the request
            // has no parameters.
            if (args != null && args.containsKey("extra_generate_length")) {
                int generateLength = args.getInt("extra_generate_length", 0);
                requestParams.add(new BasicNameValuePair("generate", ""
                        + generateLength));
            }
            MixpanelTracker.getInstance(getActivity()).track(
                    "playlist.auto_playlist");
            loader = new ApiLoader(getActivity(), new ApiRequest(
                    ApiEndpoint.USER_PLAYLIST_GENERATE,
                    me.getMongoId(), requestParams));
            break;
        default:
            loader = new NullApiTask(getActivity());
            break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<ApiResponse> loader, ApiResponse result) {
        handleLoadResult(loader, result);
    }

    /**
     * Destroys the finished loader so the same id can be loaded again from scratch, and stops the
     * host's refresh indicator. A null or ERROR result shows a server error when online and a
     * no-connection message otherwise. An EMPTY result for id 6 clears the playlist's items, sets
     * its timestamp to 0 and saves it with PlaylistClearedCallback.
     */
    public void handleLoadResult(Loader<ApiResponse> loader, ApiResponse result) {
        // A null loader or a detached fragment makes the whole method do nothing.
        if (loader != null && getActivity() != null) {
            getLoaderManager().destroyLoader(loader.getId());

            if (activityRef != null && activityRef.get() != null) {
                activityRef.get().stopRefreshing();
            }

            UmanoApplication application = (UmanoApplication) getActivity()
                    .getApplication();

            if (result == null || result.getType() == ResponseType.ERROR) {
                if (activityRef != null && activityRef.get() != null) {
                    if (application.isOnline()) {
                        activityRef.get().showStatus(
                                getResources().getString(R.string.error_server_error));
                    } else {
                        activityRef.get().showStatus(
                                getResources().getString(R.string.error_no_connection));
                    }
                }
            }

            // Both checks run in sequence, but getType() returns a single value, so at most one of
            // them acts.
            if (result != null && result.getType() == ResponseType.EMPTY) {
                switch (loader.getId()) {
                case 6:
                    playlist.clearItems();
                    playlist.setTimestamp(0);
                    playlistManager.putPlaylist(playlist, null,
                            new PlaylistClearedCallback(this));
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * The fragment holds no loader data, so there is nothing to release on reset.
     */
    @Override
    public void onLoaderReset(Loader<ApiResponse> loader) {
    }

    /**
     * Posts the adapter update with runOnUiThread because adapter and view changes belong on the
     * UI thread; when getActivity() is null the update is dropped. The nav argument is not used.
     */
    @Override
    public void onItemUpdated(int position, ClipNavigation nav) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(
                    new MyPlaylistQueueItemUpdateRunnable(this, position));
        }
    }

    /**
     * Chooses the visible view and whether to sync. Without a playlist, adapter or list yet, it
     * only calls updateListState, treating a null reload as false. If there is no user with an
     * email, it just stops the refresh indicator. Otherwise it updates the current clip,
     * downloads, header and menu, then branches on reload. Online, it shows the spinner and starts
     * or joins a sync. Offline, it reports no connection and shows the empty or list view if the
     * playlist has a timestamp, or the failed view if it has none.
     */
    @Override
    public void refresh(Boolean reload) {
        if (playlist == null || playlistAdapter == null || listView == null) {
            this.updateListState(reload == null ? false : reload);
            return;
        }
        final UmanoApplication application = (UmanoApplication) getActivity()
                .getApplication();
        if (application.getCurrentUser() == null
                || !application.getCurrentUser().hasEmail()) {
            if (activityRef != null && activityRef.get() != null) {
                activityRef.get().stopRefreshing();
            }
        } else {
            playlistAdapter.setClip(playlistManager.getCurrentClip());
            playlistAdapter.notifyDataSetChanged();
            // Downloads are synced against the playlist on every refresh that passes the user
            // check, whether reload is set or not.
            downloadManager.syncPlaylist(playlist);
            updateDownloadStatus();
            updateMenuVisibility();

            if (reload != null && reload) {
                if (application.isOnline()) {
                    updateListState(true);
                    if (!UmanoApplication.isSyncActive()) {
                        if (AppEnvironment.isDevModeEnabled()) {
                            Log.d(TAG, "Trigger My Playlist Sync.");
                        }
                        // With no sync running, this registration triggers one for the playlist
                        // config, as the log line above marks; the else branch only joins the
                        // running sync.
                        playlistManager.addPlaylistListener(playlist.getConfig(), false,
                                PlaylistFragment.this);
                    } else {
                        // It's already syncing - just keep adding the listener
                        // and we'll get notified
                        playlistManager.addPlaylistListenerIfAbsent(playlist.getConfig(),
                                PlaylistFragment.this);
                    }
                } else {
                    // For example, reload true while offline with a timestamped, non-empty
                    // playlist shows the no-connection status, stops refreshing and keeps the list
                    // visible. With no timestamp, only the failed view is shown.
                    if (playlist.hasTimestamp()) {
                        if (activityRef != null && activityRef.get() != null) {
                            activityRef
                                    .get()
                                    .showStatus(getString(R.string.error_no_connection));
                            activityRef.get().stopRefreshing();
                        }
                        if (playlist.isEmpty()) {
                            showEmptyState();
                        } else {
                            showOnly(refreshLayout);
                        }
                    } else {
                        showOnly(failedView);
                    }
                }
            } else {
                // Without reload, a timestamped playlist goes straight to the empty or list view.
                // An untimestamped one sits in the loading view while a sync is active and shows
                // the failed view otherwise.
                if (playlist.hasTimestamp()) {
                    if (playlist.isEmpty()) {
                        showEmptyState();
                    } else {
                        showOnly(refreshLayout);
                    }
                } else {
                    if (UmanoApplication.isSyncActive()) {
                        updateListState(reload == null ? false : reload);
                    } else {
                        showOnly(failedView);
                    }
                }
            }
        }
    }

    /**
     * Sync finished: re-renders with reload false, which starts no new sync, then stops the host's
     * refresh indicator.
     */
    @Override
    public void onPlaylistLoaded(PlaylistConfig config) {
        if (getActivity() != null) {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.d(TAG, "SYNC COMPLETED for My Playlist.");
            }
            this.refresh(false);

            if (activityRef != null && activityRef.get() != null) {
                activityRef.get().stopRefreshing();
            }
        }
    }

    /**
     * Always asks for the error message, unlike onPlaylistUpdated, which passes its failed flag.
     */
    @Override
    public void onPlaylistRemoved(PlaylistConfig config) {
        if (getActivity() != null) {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.d(TAG, "CANCELLED My Playlist sync.");
            }
            this.showSyncError(true);
        }
    }

    /**
     * The view state is re-evaluated on every update, but a status message appears only when
     * failed is true.
     */
    @Override
    public void onPlaylistUpdated(PlaylistConfig config, boolean failed) {
        if (getActivity() != null) {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.d(TAG, "FAILED to sync My Playlist.");
            }
            this.showSyncError(failed);
        }
    }

    /**
     * Does nothing until the playlist is known. It picks the view like refresh's no-reload path,
     * except that an untimestamped playlist always shows the failed view. It then stops the
     * refresh indicator and, when showError is set, shows a server error if online or a
     * no-connection message if not.
     */
    private void showSyncError(boolean showError) {
        if (playlist != null) {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.d(TAG, "Failed to sync My Playlist.");
            }

            if (playlist.hasTimestamp()) {
                if (playlist.isEmpty()) {
                    showEmptyState();
                } else {
                    showOnly(refreshLayout);
                }
            } else {
                showOnly(failedView);
            }

            if (activityRef != null && activityRef.get() != null) {
                activityRef.get().stopRefreshing();
                UmanoApplication application = (UmanoApplication) getActivity()
                        .getApplication();
                if (showError) {
                    if (application.isOnline()) {
                        activityRef.get()
                                .showStatus(getString(R.string.error_server_error));
                    } else {
                        activityRef
                                .get()
                                .showStatus(getString(R.string.error_no_connection));
                    }
                }
            }
        }
    }

    /**
     * Shows the given view and hides the other three, matching by reference; a view that is none
     * of them, such as null, hides all four. All four fields are dereferenced, so onCreateView
     * must have run.
     */
    private void showOnly(View viewToDisplay) {
        refreshLayout.setVisibility(refreshLayout == viewToDisplay ? View
                .VISIBLE : View.GONE);
        emptyPlaylistView.setVisibility(emptyPlaylistView == viewToDisplay ? View
                .VISIBLE
                : View.GONE);
        loadingView.setVisibility(loadingView == viewToDisplay ? View.VISIBLE
                : View.GONE);
        failedView.setVisibility(failedView == viewToDisplay ? View.VISIBLE
                : View.GONE);
    }

    /**
     * Update the visibility of the list items and the loading view.
     */
    /* package */ void updateListState(boolean sync) {
        // The loading view is shown whenever there is no playlist, no timestamp or no items. For a
        // timestamped, non-empty playlist, nothing changes unless sync is true and the host
        // activity is reachable; in that case the list is shown and refreshing starts.
        if (playlist == null || !playlist.hasTimestamp() || playlist.isEmpty()) {
            showOnly(loadingView);
        } else {
            if (sync) {
                if (activityRef != null && activityRef.get() != null) {
                    showOnly(refreshLayout);
                    activityRef.get().startRefreshing();
                }
            }
        }
    }

    /**
     * Shows the empty state container if it isn't already visible (hides the
     * other states like the loading and error views).
     */
    /* package */ void showEmptyState() {
        // The early return keeps repeated calls from rebinding fonts and listeners while the empty
        // view is already showing.
        if (emptyPlaylistView.getVisibility() == View.VISIBLE) {
            return;
        }

        showOnly(emptyPlaylistView);

        UmanoApplication application = ((UmanoApplication) getActivity()
                .getApplication());

        TextView errorHeader = ((TextView) emptyPlaylistView
                .findViewById(R.id.error_header));
        errorHeader.setTypeface(application.getTypeface("Regular"));

        TextView errorText = ((TextView) emptyPlaylistView
                .findViewById(R.id.error_text));
        errorText.setTypeface(application.getTypeface("Light"));

        Button generateButton = ((Button) emptyPlaylistView
                .findViewById(R.id.generate_button));
        generateButton.setTypeface(application.getDefaultTypeface());
        generateButton
                .setOnTouchListener(PlaylistFragment.this.touchListener);
        generateButton.setOnClickListener(new GenerateButtonClickListener(
                this));
    }

    /**
     * Redraws the whole list rather than one row; the clip is only checked for null.
     */
    private void refreshTrack(Clip track) {
        if (playlistAdapter != null && track != null) {
            playlistAdapter.notifyDataSetChanged();
        }
    }

    /* package */ void clearPlaylist(boolean listenedOnly) {
        // With listenedOnly, the listened clips are cleared and then downloads are synced.
        // Otherwise the playlist is emptied and the downloader reset. Both save the playlist and
        // refresh without reloading.
        if (listenedOnly) {
            playlistManager.clearListenedClips(playlist);
            playlistAdapter.notifyDataSetChanged();
            downloadManager.syncPlaylist(playlist);
        } else {
            playlistManager.clearPlaylist(playlist);
            playlistAdapter.notifyDataSetChanged();
            downloadManager.reset();
        }
        playlistManager.putPlaylist(playlist, null);
        refresh(false);
    }

    /**
     * Show or hide the playlist menu items depending on the playlist state.
     */
    private void updateMenuVisibility() {
        // A null clearPlaylistItem means onCreateOptionsMenu has not stored the items yet, so
        // nothing is changed.
        if (getActivity() != null && clearPlaylistItem != null) {
            UmanoApplication application = (UmanoApplication) getActivity()
                    .getApplication();

            // Every item is hidden for a missing, empty or untimestamped playlist.
            if (playlist == null || playlist.isEmpty()
                    || !playlist.hasTimestamp()) {
                clearPlaylistItem.setVisible(false);
                reversePlaylistItem.setVisible(false);
                settingsItem.setVisible(false);
                clearDownloadsItem.setVisible(false);
            } else {
                clearPlaylistItem.setVisible(true);
                reversePlaylistItem.setVisible(true);
                settingsItem.setVisible(true);
                // Clear downloads shows only when something is downloaded and the
                // UmanoDownloadPlaylist flag is off. For example, 12 MB stored with downloads
                // turned on keeps the item hidden.
                if (downloadManager.getDownloadedMegabytes() > 0
                        && !application
                                .getFlag("UmanoDownloadPlaylist")) {
                    clearDownloadsItem.setVisible(true);
                } else {
                    clearDownloadsItem.setVisible(false);
                }
            }
        }
    }

    /* package */ void updateDownloadStatus() {
        // Fills the header status label, the toggle button and the footer length, and returns
        // early when there is no current user. The status text comes from the first match, in
        // order: offline; downloads flag off; Wi-Fi-only flag set while isNetworkAvailable(true)
        // is false; a negative completed count; a positive task index; else a completed message
        // when megabytes are stored. If none of these match, the previous text stays.
        UmanoApplication application = ((UmanoApplication) getActivity()
                .getApplication());
        if (application.getCurrentUser() == null) {
            return;
        }

        int status = downloadManager.getCompletedCount();

        // Download status label
        downloadStatusLabel.setVisibility(View.VISIBLE);

        if (!application.isOnline()) {
            downloadStatusLabel.setText(R.string.lbl_offline_mode);
        } else if (!application.getFlag("UmanoDownloadPlaylist")) {
            downloadStatusLabel.setText(R.string.lbl_downloads_off);
        } else if (application.getFlag("UmanoDownloadPlaylistWifiOnly")
                && !application.isNetworkAvailable(true)) {
            downloadStatusLabel.setText(R.string.lbl_downloads_paused);
        } else if (status < 0) {
            // A detached fragment counts as having unlimited space, which selects the plain
            // failure message.
            float availableSpace = getActivity() != null ? StorageUtils
                    .getAvailableSpaceMb(getActivity()) : Float.MAX_VALUE;
            // Above 20 MB free, the failure shows as a generic error. At or below that, the
            // message names the storage kind and the free space and is also sent to the host's
            // status display.
            if (availableSpace > 20.0F) {
                downloadStatusLabel.setText(R.string.error_downloads_failed);
            } else {
                String errorMessage = getString(R.string.error_downloads_failed_low_space,
                        StorageUtils.storageRemovable ? getString(R.string.lbl_sd_card)
                                : getString(R.string.lbl_internal_memory),
                        StorageUtils.getAvailableSpaceMb(getActivity()));
                downloadStatusLabel.setText(errorMessage);
                if (activityRef != null && activityRef.get() != null) {
                    activityRef.get().showStatus(errorMessage);
                }
            }
        } else if (downloadManager.getTaskIndex() > 0) {
            // The arguments are the queue size plus one, the task index and the completed count.
            // For example, 2 queued, index 3 and 5 done give 3, 3 and 5.
            downloadStatusLabel.setText(getResources().getString(
                    R.string.lbl_downloding_progress,
                    downloadManager.getTaskQueueSize() + 1, downloadManager
                            .getTaskIndex(), status));
        } else {
            if (downloadManager.getDownloadedMegabytes() > 0) {
                int count = application.getNumClipsDownload();
                // Evaluated as count == -1 || (adapter present && rows <= count). For example,
                // count 10 with 8 rows gives the plain completed text, while 15 rows give the text
                // naming 10.
                if (count == -1 || playlistAdapter != null
                        && playlistAdapter.getCount() <= count) {
                    downloadStatusLabel.setText(getString(R.string.lbl_downloads_completed));
                } else {
                    downloadStatusLabel.setText(getString(
                            R.string.lbl_downloads_completed_more, count));
                }
            }
        }

        // Download toggle button
        downloadButton.setVisibility(View.VISIBLE);

        if (application
                .getFlag("UmanoDownloadPlaylist")) {
            downloadButton.setText(R.string.btn_turn_off);
            downloadButton.setBackgroundResource(R.drawable.button_small_orange);
        } else {
            downloadButton.setText(R.string.btn_turn_on);
            downloadButton.setBackgroundResource(R.drawable.button_small_gray);
        }

        // Update the playlist length
        if (playlist != null) {
            // Durations are re-summed only when playlist.size() differs from cachedPlaylistSize;
            // otherwise the previous total is reused.
            if (cachedPlaylistSize != playlist.size()) {
                this.totalPlaylistLength = 0;
                for (String clipTag : playlist) {
                    Clip clip = playlistManager.getClip(clipTag);
                    if (clip != null) {
                        // Each clip adds whole seconds, truncated by integer division, so 90500 ms
                        // adds 90. Tags for which DataManager returns no clip add nothing.
                        this.totalPlaylistLength += clip.getDurationMillis() / 1000;
                    }
                }
            }
            this.playlistLengthLabel.setText(getString(
                    R.string.lbl_playlist_length,
                    FormatUtils.formatDuration(totalPlaylistLength, false)));
        } else {
            playlistLengthLabel.setText("");
        }
    }

    /**
     * Handle a click to the download/offline button.
     */
    public void onDownloadButtonClick() {
        // Expects getCurrentUser() to be non-null. Non-premium users get the enrollment dialog.
        // Premium users get a confirmation whose message and button read turn off or turn on,
        // depending on the current UmanoDownloadPlaylist flag.
        UmanoApplication application = (UmanoApplication) getActivity()
                .getApplication();
        if (!application.getCurrentUser().isPremium()) {
            new PremiumEnrollDialog(
                    getActivity(), R.string.lbl_premium_offline_downloading_header,
                    R.drawable.icon_premium_alert_download, R.string.lbl_premium_offline_downloading,
                    false, "download"
            ).show();
        } else {
            boolean downloadEnabled = application
                    .getFlag("UmanoDownloadPlaylist");
            AlertDialog dialog = new AlertDialog(getActivity(), getResources()
                    .getString(R.string.lbl_playlist_dialog_title),
                    downloadEnabled ? getResources().getString(
                            R.string.lbl_playlist_dialog_message_turn_off)
                            : getResources()
                                    .getString(
                                            R.string.lbl_playlist_dialog_message_turn_on),
                    null,
                    downloadEnabled ? getResources().getString(
                            R.string.lbl_playlist_dialog_turn_off)
                            : getResources().getString(
                                    R.string.lbl_playlist_dialog_turn_on));
            // The listener receives the flag as it was read before the dialog opened.
            dialog.setOkListener(new DownloadToggleClickListener(this,
                    downloadEnabled, dialog));
            dialog.show();
        }
    }

    /**
     * Generate an auto playlist
     */
    /* package */ void showAutoPlaylistDialog() {
        // The dialog reports back through PlaylistLengthCallback, which holds this fragment.
        GeneratePlaylistDialog dialog = new GeneratePlaylistDialog(
                getActivity(), new PlaylistLengthCallback(this));
        dialog.show();
    }

    /**
     * Updates the header, then rebinds only the visible rows showing the progressing clip instead
     * of redrawing the list. A list position becomes an adapter index by subtracting the header
     * count, and a child index by subtracting the first visible position. For example, with first
     * visible 3, one header and n of 5, the adapter index is 4 and the child is 2. getView gets
     * the row's first child as the view to reuse, so that view is updated in place and the return
     * value is ignored.
     */
    @Override
    public void onClipProgress(Clip track, int percentage) {
        updateDownloadStatus();

        // Refresh the visible item showing this clip
        for (int n = listView.getFirstVisiblePosition(); n <= listView
                .getLastVisiblePosition(); n++) {
            // Header rows are skipped because they have no adapter item.
            if (n >= listView.getHeaderViewsCount()) {
                Clip item = playlistAdapter.getClip(n
                        - listView.getHeaderViewsCount());
                if (item != null && item.equals(track)) {
                    d layout = (d) listView
                            .getChildAt(n
                                    - listView.getFirstVisiblePosition());
                    playlistAdapter.getView(n
                            - listView.getHeaderViewsCount(),
                            layout.getChildAt(0), listView);
                }
            }
        }
    }

    /**
     * Redraws all rows and the header once a download finishes; initialSync is not used.
     */
    @Override
    public void onDownloadComplete(boolean initialSync) {
        playlistAdapter.notifyDataSetChanged();
        updateDownloadStatus();
    }

    /**
     * Position 0 is the header, so position - 1 is the playlist index; the first clip, at list
     * position 1, plays index 0.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (activityRef != null && activityRef.get() != null) {
            activityRef.get().playClipAt(
                    playlist.getPlaylistId(),
                    position - 1);
        }
    }

    /**
     * Previews the clip at position in MY_PLAYLIST unless listView.c() returns true. It then
     * vibrates for 25 ms whenever a vibrator is held, whether or not a preview ran.
     */
    @Override
    public void a(int position) {
        if (activityRef != null && activityRef.get() != null
                && !listView.c()) {
            activityRef.get().previewClipAt(PlaylistType.MY_PLAYLIST.toString(),
                    position);
        }
        if (vibrator != null) {
            vibrator.vibrate(25);
        }
    }

    /**
     * Playback state, progress, completion and the second pause callback change nothing in this
     * list; only onPlay redraws.
     */
    @Override
    public void onStateChanged(PlayerState state) {
    }

    @Override
    public void onProgress(long elapsed, long duration) {
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onPlay() {
        this.refreshTrack(this.playlistManager.getCurrentClip());
    }

    @Override
    public void onPause3() {
    }

    /**
     * Posts RefreshStateRunnable to the UI thread; a change arriving while detached is dropped.
     */
    @Override
    public void onChanged() {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new RefreshStateRunnable(this));
        }
    }

}
