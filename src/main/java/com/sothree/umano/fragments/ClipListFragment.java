/*
 * Shows a playlist's clips as rows of a grid-style list and keeps it in step with syncing,
 * scrolling, playback and download events. The config comes in through the fragment arguments. The
 * first load runs from onGlobalLayout, or from onCreate after a restore. It takes the playlist
 * from DataManager memory, or fetches it asynchronously through PlaylistLoadCallback, which posts
 * ApplyPlaylistRunnable back into loadPlaylist. refresh() then picks the loading view, the list,
 * the empty/error view or a new sync request. Sync callbacks call it again with false so that a
 * finished sync does not start another. Listeners are added in onResume and removed in onPause.
 */
package com.sothree.umano.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.sothree.umano.AppEnvironment;
import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.adapter.ChannelGridAdapter;
import com.sothree.umano.adapter.ClipListAdapter;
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

import java.util.List;

/**
 * Fragment representation of a List of Clips from a Playlist. Makes calls to sync the playlist.
 */
public class ClipListFragment extends ActivityAwareFragment
        implements ViewTreeObserver.OnGlobalLayoutListener,
        AbsListView.OnScrollListener, PlaybackListener, OnItemUpdatedListener,
        PlaylistConfigListener, DownloadListener, ChangeListener, Refreshable, Resettable {

    /**
     * Required: onCreate throws if it is missing. loadPlaylist replaces it, and
     * PlaylistLoadCallback reads it when the async load completes.
     */
    PlaylistConfig playlistConfig;
    protected ListView listView;
    protected View loadingView;
    protected View emptyView;
    protected View loadingFooter;

    /**
     * Monitor shared with PlaylistLoadCallback so that swapping the playlist and refreshing the
     * list do not interleave. It is created lazily in loadPlaylist, before any async request that
     * would lock on it.
     */
    Object lock;
    protected SwipeRefreshLayout refreshLayout;

    private ChannelGridAdapter clipAdapter;
    private PlaybackController playbackController;

    /**
     * Per-clip adapter. clipAdapter wraps it into rows. It is package-visible so that the posted
     * runnables can update it, and it stays null until onCreateView.
     */
    ClipListAdapter listAdapter;
    /**
     * Guards against repeated load-more requests while scrolling. It is set when the bottom
     * threshold is crossed and cleared by sync callbacks, by scrolling back near the top, or by
     * onPause.
     */
    private boolean loadingMore;
    protected DataManager playlistStore;
    protected Playlist playlist;
    /**
     * ClipDownloader whose single listener slot this fragment holds only while visible to the
     * user.
     */
    private ClipDownloader dataManager;

    /**
     * A null config leaves the key out of the arguments, so onCreate rejects the fragment.
     */
    public static ClipListFragment newInstance(PlaylistConfig config) {
        ClipListFragment fragment = new ClipListFragment();
        Bundle b = new Bundle();
        if (config != null) {
            b.putParcelable("extra_playlist_config", config);
        }
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        UmanoApplication application = (UmanoApplication) getActivity().getApplication();
        playlistStore = DataManager.getInstance(application);
        dataManager = ClipDownloader.getInstance(application);
        playbackController = PlaybackController.getInstance(application);

        Bundle args = getArguments();
        if (args != null && args.containsKey("extra_playlist_config")) {
            playlistConfig = args.getParcelable("extra_playlist_config");
        }
        else {
            playlistConfig = null;
        }

        if (playlistConfig == null) {
            throw new IllegalArgumentException("ClipListFragment started without " +
                    "PlaylistConfig.");
        }

        // On a fresh start the first load waits for onGlobalLayout. After a restore it is started
        // here as well.
        if (savedInstanceState != null) {
            loadPlaylist(playlistConfig);
        }
    }

    /**
     * Ignores a null config. Before switching, it detaches from the previous playlist so that its
     * change callbacks stop reaching this fragment. If the playlist is in memory, it binds the
     * playlist to the adapter and refreshes. Otherwise it asks DataManager for an async load,
     * whose callback comes back here through ApplyPlaylistRunnable and then finds the playlist in
     * memory.
     */
    protected void loadPlaylist(PlaylistConfig config) {
        if (config != null) {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.d("ClipListFragment",
                            "About to load playlist: " + config.title);
            }
            playlistConfig = config;

            if (lock == null) {
                lock = new Object();
            }

            if(playlist != null) {
                playlist.removeListener(this);
            }

            //see if it's available in memory, otherwise load it asynchronously
            playlist = playlistStore.getPlaylist(playlistConfig);

            if (playlist == null) {
                if (AppEnvironment.isDevModeEnabled()) {
                    Log.i("ClipListFragment",
                                "The playlist: " + playlistConfig.id +
                                        " wasn't found in " +
                                        "memory, " +
                                        "loading asynchronously.");
                }
                playlistStore.getPlaylistAsync(playlistConfig,
                        new PlaylistLoadCallback(this));
            }
            else {
                //we already have a playlist in memory, so let's just show it
                playlist.addListener(this);
                if (listAdapter != null) {
                    if (AppEnvironment.isDevModeEnabled()) {
                        Log.d("ClipListFragment",
                                    "Update PlaylistAdapter with Playlist: " + playlist);
                    }
                    listAdapter.setPlaylist(playlist, R.layout.include_list_item_article);
                }

                // The same monitor is held by PlaylistLoadCallback while it replaces the playlist.
                // listView is only non-null once the view exists.
                synchronized (lock) {
                    if (listView != null) {
                        refresh();
                    }
                }
            }
        }
    }

    /**
     * Passing null lets canLoadMore decide whether a sync is started.
     */
    public void refresh() {
        refresh(null);
    }

    /**
     * Updates views with the playlist's clips, or triggers a playlist load/refresh if the playlist
     * is out of date.
     */
    @Override
    public void refresh(Boolean forceLoadMore) {
        // forceLoadMore is three-state. True always requests a sync, false never does, and null
        // requests one only when canLoadMore reports an expired playlist. Example: with null and
        // an expired, non-empty playlist, the list is shown and then a sync is requested (if
        // online).
        if (getActivity() != null) {
            if (playlist == null) {
                //This screen is loading for the first time, so we should show the
                // loading screen
                updateEmptyState();
            }
            else {
                if (PlaylistType.POPULAR.equals(playlist.getType())) {
                    getActivity().supportInvalidateOptionsMenu();
                }

                // A search playlist with no content id has nothing to fetch, so no sync is
                // requested for it.
                if (PlaylistType.SEARCH.equals(
                        playlistConfig.type) && TextUtils.isEmpty(
                        playlistConfig.getContentId())) {
                    //if it's just a new empty search playlist, skip all this
                    forceLoadMore = false;
                }

                UmanoApplication application = (UmanoApplication) getActivity().getApplication();

                // Marks the current clip so that the adapter can highlight it.
                listAdapter.setClip(this.playlistStore.getCurrentClip());
                listAdapter.notifyDataSetChanged();

                //if the playlist has been refreshed before, it will have a timestamp -
                // otherwise just show loading
                if (playlist.isEmpty() && playlist.hasTimestamp()) {
                    // The playlist was fetched before and came back empty. Unless another sync is
                    // about to run, the empty/error view is shown and the method stops here.
                    if(!((forceLoadMore != null && forceLoadMore) || (forceLoadMore == null && canLoadMore()))) {
                        if (activityRef != null && activityRef.get() != null) {
                            activityRef.get().stopRefreshing();
                        }
                        showErrorHeader();
                        return;
                    }
                }
                else {
                    //we already have a playlist with stuff in it, so show the list
                    showList();
                }

                if ((forceLoadMore == null && canLoadMore()) || (forceLoadMore != null &&
                        forceLoadMore)) {
                    // When more than 20 entries are loaded, the list is scrolled back to the top
                    // before syncing again.
                    if (listAdapter.getCount() > 20) {
                        reset();
                    }
                    // Offline with a null activityRef does nothing here, so the current views stay
                    // as they are.
                    if (application.isOnline()) {
                        updateEmptyState();
                        // Passing false here asks for a regular sync. onScroll passes true to
                        // append more.
                        playlistStore.addPlaylistListener(playlistConfig,false,this);
                    }
                    else if (activityRef != null) {
                        //Can't go online, so just show the list
                        if (activityRef != null && activityRef.get() != null) {
                            activityRef.get().stopRefreshing();
                        }
                        showList();
                    }
                }
                else {
                    //let's remove the refresh indicator, just in case
                    if (activityRef != null && activityRef.get() != null) {
                        activityRef.get().stopRefreshing();
                    }
                    showList();
                }
            }
        }
    }

    protected int getLayoutResId() {
        return R.layout.fragment_article_list;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The global layout listener defers the first playlist load until the view has been laid
        // out.
        View rootView = inflater.inflate(getLayoutResId(), container, false);

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);

        listView = (ListView) rootView.findViewById(android.R.id.list);
        listView.setVisibility(View.VISIBLE);
        listView.setItemsCanFocus(true);
        listView.setSelectionAfterHeaderView();

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh_layout);

        loadingView = rootView.findViewById(R.id.layout_loading);
        emptyView = rootView.findViewById(R.id.layout_empty_clips);

        // The footer starts INVISIBLE and is then added. setFooterVisible uses VISIBLE versus
        // INVISIBLE to track whether the footer is attached. It is added before setAdapter, which
        // older Android versions require for footers.
        loadingFooter = inflater.inflate(R.layout.include_list_item_loading,
                null);
        loadingFooter.setVisibility(View.INVISIBLE);
        setFooterVisible(true, loadingFooter);

        addHeaders(inflater, listView);
        addFooters(inflater, listView);

        listAdapter = new ClipListAdapter(getActivity());
        // ChannelGridAdapter groups the per-clip adapter into rows of clips_per_row cells, spaced
        // by this dimension.
        int cellWidth = (int) getResources().getDimension(R.dimen.clip_list_cell_spacing);
        clipAdapter = new ChannelGridAdapter(getActivity().getApplicationContext(), listAdapter,
                getResources().getInteger(R.integer.clips_per_row), cellWidth);
        listAdapter.setBrowseView(activityRef != null ? activityRef.get() : null);
        listView.setAdapter(clipAdapter);

        // When the view is recreated for an already loaded playlist, it rebinds at once. Otherwise
        // it shows the loading state until onGlobalLayout loads the playlist.
        if (playlist != null) {
            loadPlaylist(playlistConfig);
        }
        else {
            updateEmptyState();
        }
        return rootView;
    }

    @Override
    public void onGlobalLayout() {
        if (AppEnvironment.isDevModeEnabled()) {
            Log.d("ClipListFragment", "onGlobalLayout - " +
                    "Layout has been drawn.");
        }

        // Unregisters so that the load below runs only once per view, not on every layout pass.
        if (getView() != null && getView().getViewTreeObserver() != null) {
            getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
        loadPlaylist(playlistConfig);
    }

    /**
     * Hook for subclasses. It runs before setAdapter so that headers can still be added.
     */
    protected void addHeaders(LayoutInflater inflater, ListView listView) {
    }

    protected void addFooters(LayoutInflater inflater, ListView listView) {
    }

    @Override
    public View getHeaderView() {
        return null;
    }

    /**
     * Returns this fragment's Playlist ID, or null if there is no PlaylistConfig
     */
    public String getPlaylistId() {
        return playlistConfig == null ? null : playlistConfig.id;
    }

    /**
     * Prefers the loaded playlist's title and falls back to the config title before loading. The
     * result is null only when both are absent.
     */
    @Override
    public String getTitle(Context context) {
        return (playlist != null
                ? playlist.getTitle() : (playlistConfig != null ? playlistConfig.title
                : null));
    }

    @Override
    public String getSubtitle(Context context) {
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            if (activityRef != null && activityRef.get() != null) {
                activityRef.get().addRefreshLayout(refreshLayout);
            }

            // The downloader holds one listener, so only the fragment the user is looking at takes
            // it.
            if (getUserVisibleHint()) {
                dataManager.setListener(this);
            }

            if (listAdapter != null) {
                listAdapter.setBrowseView(activityRef != null ? activityRef.get() : null);
                refresh();
            }

            if (playlist != null) {
                playlist.addListener(this);
            }

            playlistStore.addQueueListener(this);
            playbackController.addListener(this);

            listView.setOnScrollListener(this);
            // Highlights the clip at the current queue position right away instead of waiting for
            // the next queue event.
            onItemUpdated(((UmanoApplication) getActivity().getApplication()).getCurrentQueuePosition(), null);
        }
    }

    /**
     * Undoes every registration made in onResume. loadingMore is reset so that the next scroll can
     * request more.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (activityRef != null && activityRef.get() != null) {
            activityRef.get().removeRefreshLayout(refreshLayout);
            activityRef.get().stopRefreshing();
        }

        loadingMore = false;
        // Asks DataManager to sync its playlists as the screen goes away.
        playlistStore.syncPlaylists();


        if (getUserVisibleHint()) {
            dataManager.setListener(null);
        }

        if (listAdapter != null) {
            listAdapter.setBrowseView(null);
        }

        if (playlist != null) {
            playlist.removeListener(this);
        }

        playlistStore.removeQueueListener(this);
        playbackController.removeListener(this);

        listView.setOnScrollListener(null);
        // Detaches the loading footer if it is showing. Setting GONE, rather than INVISIBLE, means
        // a later setFooterVisible(true) adds it again.
        if (listView.getFooterViewsCount() > 0 && loadingFooter.getVisibility() == View.VISIBLE) {
            listView.removeFooterView(loadingFooter);
            loadingFooter.setVisibility(View.GONE);
        }
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        // dataManager is only assigned in onCreate, so visibility changes that come earlier are
        // ignored.
        if (dataManager != null) {
            if (visible) {
                dataManager.setListener(this);
            }
            else {
                dataManager.setListener(null);
            }
        }
    }

    @Override
    public void onItemUpdated(final int position, ClipNavigation lastMoveInfo) {
        if (getActivity() != null) {
            // The adapter update is posted through runOnUiThread so that it runs on the UI thread.
            getActivity().runOnUiThread(new QueueItemUpdateRunnable(this, position));
        }
    }

    @Override
    public void reset() {
        // Scrolls to the top only when there is a view with at least one item.
        if (getView() != null && listView != null && listAdapter != null && listAdapter.getCount() > 0) {
            listView.setSelection(0);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (getActivity() != null && playlist != null && playlist.hasName() && ((UmanoApplication) getActivity().getApplication()).isOnline()) {
            float position = 100f * (firstVisibleItem + visibleItemCount) / totalItemCount;

            if (position > 80f && !loadingMore && playlist != null && !playlist.isEmpty()) {
                loadingMore = true;
                setFooterVisible(loadingMore, loadingFooter);

                this.playlistStore.addPlaylistListener(this.playlistConfig, true, this);
            }
            else if (position < 40f) {
                //since we're near the top again, let's allow the
                // listener to load more
                loadingMore = false;
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {}

    @Override
    public void onChanged() {
        FragmentActivity currentActivity = getActivity();
        if(currentActivity != null) {
            // Playlist content changed. The list is refreshed on the UI thread through
            // RefreshListRunnable.
            currentActivity.runOnUiThread(new RefreshListRunnable(this));
        }
    }

    /**
     * Callback for when a Playlist is loaded
     */
    @Override
    public void onPlaylistLoaded(PlaylistConfig playlistConfig) {
        if (AppEnvironment.isDevModeEnabled()) {
            Log.d("ClipListFragment", "SYNC SUCCEEDED for playlist: " +
                    playlistConfig.toString());
        }
        loadingMore = false;
        // false stops a finished sync from starting another one.
        refresh(false);

        if (activityRef != null && activityRef.get() != null) {
            activityRef.get().stopRefreshing();
        }
    }

    /**
     * Callback for when a Playlist failed to sync
     */
    @Override
    public void onPlaylistUpdated(PlaylistConfig playlistConfig, boolean error) {
        if (AppEnvironment.isDevModeEnabled()) {
            Log.d("ClipListFragment", "FAILED to sync playlist: " +
                    playlistConfig.toString());
        }
        loadingMore = false;
        refresh(false);

        if (activityRef != null && activityRef.get() != null) {
            activityRef.get().stopRefreshing();
            // The server error is shown only when the sync reported an error while online, not for
            // offline failures.
            if (((UmanoApplication) getActivity().getApplication()).isOnline() && error) {
                activityRef.get().showStatus(getString(R.string.error_server_error));
            }
        }
    }

    @Override
    public void onPlaylistRemoved(PlaylistConfig playlistConfig) {
        loadingMore = false;
        refresh(false);
    }

    /**
     * A sync is due only when a loaded playlist reports itself expired.
     */
    protected boolean canLoadMore() {
        return playlist != null && playlist.isExpired();
    }

    /**
     * @return if it should show the full loading view instead of the list's loading footer
     */
    protected boolean shouldShowLoading() {
        return true;
    }

    /**
     * Shows exactly one of the loading, list and empty views. It relies on all three being set in
     * onCreateView, with loadingView acting as the check for that.
     */
    private void showOnly(View view) {
        if (loadingView != null) {
            loadingView.setVisibility(loadingView != view ? View.GONE : View.VISIBLE);
            listView.setVisibility(listView != view ? View.GONE : View.VISIBLE);
            emptyView.setVisibility(emptyView != view ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Show the loading state if the playlist has nothing to show yet.
     */
    protected void updateEmptyState() {
        if (playlist == null ||
                (playlist.isEmpty() && !playlist.hasTimestamp())) {
            if (shouldShowLoading()) {
                showOnly(this.loadingView);
            }
            else {
                //just show an empty list with a loading row at the bottom
                showOnly(listView);
                setFooterVisible(true, loadingFooter);
            }
        }
        else if (activityRef != null && activityRef
                .get() != null) {
            activityRef.get().startRefreshing();
        }
    }

    /**
     * Show the list view.
     */
    protected void showList() {
        setFooterVisible(loadingMore, loadingFooter);
        showOnly(listView);
    }

    protected void showErrorHeader() {
        // Runs only when switching to the empty view, so repeated calls do not restyle the header.
        if (emptyView.getVisibility() != View.VISIBLE) {
            showOnly(this.emptyView);

            UmanoApplication application = (UmanoApplication) getActivity().getApplication();
            TextView errorHeaderTextView =
                    (TextView) emptyView.findViewById(R.id.error_header);
            errorHeaderTextView.setTypeface(application.getTypeface("Light"));

            //if this is an empty search playlist, hide the error message string
            if (PlaylistType.SEARCH.equals(playlistConfig.type) && TextUtils.isEmpty(playlistConfig.getContentId())) {
                errorHeaderTextView.setVisibility(View.GONE);
            }
            else {
                errorHeaderTextView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Footer visibility records whether the footer is attached. VISIBLE means added and INVISIBLE
     * means removed, so repeated calls with the same flag return early. A removal happens only
     * when the list has footers and an adapter, and the adapter is notified after each change.
     */
    protected void setFooterVisible(boolean visible, View footer) {
        if (footer != null && listView != null) {
            if (visible) {
                if (footer.getVisibility() == View.VISIBLE) {
                    return;
                }

                footer.setVisibility(View.VISIBLE);
                listView.addFooterView(footer);
            }
            else {
                if (footer.getVisibility() == View.INVISIBLE) {
                    return;
                }

                if (listView.getFooterViewsCount() != 0 &&
                        listView.getAdapter() != null) {
                    footer.setVisibility(View.INVISIBLE);
                    listView.removeFooterView(footer);
                }
                else {
                    return;
                }
            }

            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The clip argument is only checked for null. The whole visible list is rebound.
     */
    private void notifyClipChanged(Clip clip) {
        if (listAdapter != null && clip != null) {
            listAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPlay() {
        notifyClipChanged(playlistStore.getCurrentClip());
    }

    @Override
    public void onPause3() {
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onProgress(long position, long duration) {
    }

    @Override
    public void onStateChanged(PlayerState state) {
    }

    @Override
    public void onDownloadComplete(boolean isCurrent) {}

    /**
     * Rebinds only the visible rows that contain the clip, reusing each row's existing child view,
     * so the progress updates without a full data-set change. Example: with 1 header and the first
     * visible position 3, list position 3 maps to adapter row 2 and child 0.
     */
    @Override
    public void onClipProgress(Clip clip, int progress) {
        if (clip != null) {
            //we update the portion of the list that's currently
            // visible, because the adapter is a view holder pattern
            for (int clipIndex = listView
                            .getFirstVisiblePosition();
                    clipIndex <= listView
                            .getLastVisiblePosition();
                    clipIndex++) {
                if (clipIndex >= listView.getHeaderViewsCount()) {
                    final List<String> clipIds = (List<String>) clipAdapter.getItem(clipIndex -
                            (listView.getHeaderViewsCount()));
                    if (clipIds != null && clipIds.contains(clip.getId())) {
                        clipAdapter.getView(clipIndex -
                                        (listView.getHeaderViewsCount()),
                                listView.getChildAt(clipIndex -
                                        listView
                                                .getFirstVisiblePosition()),
                                listView);
                    }
                }
            }
        }
    }
}
