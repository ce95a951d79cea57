/*
 * Shows the home clip feed inside a sliding-up panel layout, under a header that holds a toolbar,
 * a search view and a sort spinner, with buttons for popular clips and My Playlist. newInstance
 * picks the feed's playlist config from the application's saved sort type, and
 * SortSelectionListener changes that type and reloads the feed. The My Playlist label follows the
 * playlist's size: the playlist is read from playlistStore in onCreate and on every global layout,
 * loaded asynchronously through MyPlaylistLabelLoadCallback when it is absent, and observed
 * through PlaylistChangeListener. Scrolling down hides the panel, and PanelHiddenListener shows it
 * again after any other hide.
 */
package com.sothree.umano.fragments;

import android.app.SearchManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.umano.FeedSortType;
import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.data.Playlist;
import com.sothree.umano.data.Playlist.PlaylistConfig;
import com.sothree.umano.data.PlaylistType;
import com.sothree.umano.util.CancelableRunnable;

/**
 * Home feed fragment presenting a list of clips
 */
public class HomeFragment extends ClipListFragment {
	private Toolbar toolbar;
	private FrameLayout headerView;
	private TextView myPlaylistLabel;
	/**
	 * Minimum scroll distance in pixels, taken from ViewConfiguration, before onScroll shows or
	 * hides the panel.
	 */
	private int touchSlop;
	SearchView searchView;
	MenuItem searchMenuItem;
	SlidingUpPanelLayout slidingLayout;
	/**
	 * Delayed collapse of the search view, posted by SearchFocusListener when the view loses focus
	 * and cancelled if focus changes again before it runs.
	 */
	CancelableRunnable pendingSearchHide;
	/**
	 * Null until the store holds My Playlist; replaced by refreshPlaylist and by
	 * MyPlaylistLabelLoadCallback.
	 */
	Playlist myPlaylist;
	private PlaylistChangeListener playlistListener = new PlaylistChangeListener(this);
	/**
	 * Held by MyPlaylistLabelLoadCallback while it swaps myPlaylist, and by onCreateView while it
	 * reads it for the first label.
	 */
	Object playlistLock = new Object();
	/**
	 * True while playlistListener is registered on myPlaylist, so that onResume and
	 * updatePlaylistLabel do not add it twice.
	 */
	private Boolean playlistObserving = false;
	
	/**
	 * When true, PanelHiddenListener brings the panel back after it hides. onScroll sets it false
	 * when scrolling down hides the panel, and true when scrolling up shows it.
	 */
	boolean panelAutoHide = true;
	/**
	 * Baseline for onScroll: the first visible row and the estimated offset recorded at the last
	 * panel decision.
	 */
	private int lastFirstVisibleItem = 0;
	private float lastScrollOffset = 0;
	
	/**
	 * Create a new HomeFragment with configuration parameters
	 * @param app The application, used for the current feed sort type
	 * @return A new fragment object
	 */
	public static HomeFragment newInstance(final UmanoApplication app) {
		HomeFragment fragment = new HomeFragment();
		Bundle args = new Bundle();
		FeedSortType type = app.getFeedSortType();
		// Only RECOMMENDED and RECENT set a config; any other sort type leaves the arguments
		// without extra_playlist_config.
		switch(type) {
		case RECOMMENDED:
			args.putParcelable("extra_playlist_config", new PlaylistConfig(PlaylistType.RECOMMENDED, app.getResources()));
			break;
		case RECENT:
			args.putParcelable("extra_playlist_config", new PlaylistConfig(PlaylistType.RECENT, app.getResources()));
			break;
		}
		fragment.setArguments(args);

		return fragment;
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// My Playlist may not be in the store yet, so myPlaylist can be null here; refreshPlaylist
		// later starts a sync for it.
		PlaylistConfig config = new PlaylistConfig(PlaylistType.MY_PLAYLIST);
		myPlaylist = playlistStore.getPlaylist(config);
	}

	@Override
	protected int getLayoutResId() {
    	return R.layout.fragment_article_list_home;
	}
	
	@Override
	public void onGlobalLayout() {
		super.onGlobalLayout();
		
		// Re-reads My Playlist from the store on every layout pass, and starts an async load if it
		// is still missing.
		refreshPlaylist();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// Inflate the view
		View view = super.onCreateView(inflater, container, savedInstanceState);

		ViewConfiguration vc = ViewConfiguration.get(getActivity());
		touchSlop = vc.getScaledTouchSlop();
		
		// Customize the refresh layout
		refreshLayout.setProgressViewOffset(false, 0, (int) getResources().getDimension(R.dimen.home_push_to_refresh_offset));
		
		UmanoApplication umanoApp = (UmanoApplication) getActivity().getApplication();
		
		// Set up our slider
		slidingLayout = (SlidingUpPanelLayout) view.findViewById(R.id.sliding_layout);
		slidingLayout.setEnabled(false);
		slidingLayout.setPanelSlideListener(new PanelHiddenListener(this));
		
		View btnPopular = view.findViewById(R.id.btn_popular);
		TextView lblPopular = (TextView) btnPopular.findViewById(R.id.lbl_popular);
		lblPopular.setTypeface(umanoApp.getTypeface("Light"));
		
		btnPopular.setOnClickListener(new PopularClickListener(this));

		// Set up the playlist button
		View btnPlaylist = view.findViewById(R.id.btn_myplaylist);
		btnPlaylist.setOnClickListener(new PlaylistClickListener(this));
		myPlaylistLabel = (TextView) btnPlaylist.findViewById(R.id.lbl_myplaylist);
		myPlaylistLabel.setTypeface(umanoApp.getTypeface("Light"));
		
		// Set up the playlist count
		if(playlistLock != null) {
			synchronized(playlistLock) {
				if(myPlaylist != null) {
					updatePlaylistLabel();
				}
			}
		}
		
		return view;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void addHeaders(final LayoutInflater inflater, final ListView listView) {
		UmanoApplication umanoApp = (UmanoApplication) getActivity().getApplication();
		
		// Inflated without a parent because ListView.addHeaderView attaches it later in this
		// method.
		headerView = (FrameLayout)inflater.inflate(R.layout.include_header_home, null);
		
		toolbar = (Toolbar) headerView.findViewById(R.id.home_toolbar);
		toolbar.inflateMenu(R.menu.fragment_article_list_home);
		toolbar.setOnMenuItemClickListener(new SearchMenuListener(this));
		
		searchMenuItem = toolbar.getMenu().findItem(R.id.menu_item_search);
		searchView = (SearchView)MenuItemCompat.getActionView(searchMenuItem);
		
		searchView.setQueryHint(getResources().getString(R.string.search_hint));
		
		SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));

		// Set up search listener
		searchView.setOnQueryTextListener(new SearchQueryListener(this));
		searchView.setOnQueryTextFocusChangeListener(new SearchFocusListener(this));

		searchView.setIconifiedByDefault(true);
		
		// Before Jelly Bean the action view is removed, so the search item acts as a plain button,
		// and SearchMenuListener opens search with an empty query instead.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			MenuItemCompat.setActionView(searchMenuItem, null);
		}

		Spinner sortSpinnerView = (Spinner) inflater.inflate(R.layout.include_header_sort_spinner, toolbar, false);
		
		ArrayAdapter<CharSequence> sortAdapter = new SortSpinnerAdapter(getActivity());
		sortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		sortSpinnerView.setAdapter(sortAdapter);
		
		// The initial selection mirrors the saved sort type. Positions 0 and 1 must stay in step
		// with the cases in SortSelectionListener. The listener is attached after this selection
		// is set.
		FeedSortType type = umanoApp.getFeedSortType();
		switch(type) {
		case RECOMMENDED:
			sortSpinnerView.setSelection(0);
			break;
		case RECENT:
			sortSpinnerView.setSelection(1);
			break;
		}
		sortSpinnerView.setOnItemSelectedListener(new SortSelectionListener(this, umanoApp));

		toolbar.addView(sortSpinnerView);

		// Added as non-selectable, so taps on the header are not treated as list item clicks.
		listView.addHeaderView(headerView, null, false);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Registers only if no listener is registered yet, because updatePlaylistLabel may already
		// have done it.
		if(myPlaylist != null) {
			synchronized(playlistObserving) {
				if(!playlistObserving) {
					myPlaylist.addListener(playlistListener);
					playlistObserving = true;
				}
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();

		// Unregisters so that playlist changes stop reaching the paused fragment, and clears the
		// flag so the next onResume registers again.
		synchronized(playlistObserving) {
			if(myPlaylist != null) {
				myPlaylist.removeListener(playlistListener);
				playlistObserving = false;
			}
		}
		
		// Collapses the search item so the fragment comes back with the search view iconified.
		if(searchView != null) {
			MenuItemCompat.collapseActionView(searchMenuItem);
			searchView.setIconified(true);
		}
	}

	private void refreshPlaylist() {
		PlaylistConfig myPlaylistConfig = new PlaylistConfig(PlaylistType.MY_PLAYLIST);
		myPlaylist = playlistStore.getPlaylist(myPlaylistConfig);
		
		// A missing playlist has no listener attached, so the flag is cleared. The callback then
		// sets myPlaylist, and updatePlaylistLabel registers on it.
		if(myPlaylist == null) {
			playlistObserving = false;
			playlistStore.getPlaylistAsync(myPlaylistConfig, new MyPlaylistLabelLoadCallback(this, myPlaylistConfig));
		}
	}

	/**
	 * Update the My Playlist button label and make sure the playlist is observed
	 */
	final void updatePlaylistLabel() {
		// Does nothing before onCreateView has found the label view.
		if(myPlaylistLabel != null) {
			// The count is shown only for a playlist that has a timestamp and at least one clip.
			// For example, size 3 formats btn_myplaylist_with_size with 3, while an empty or
			// unstamped playlist shows the plain label.
			if(myPlaylist != null && myPlaylist.hasTimestamp() && myPlaylist.size() > 0) {
				myPlaylistLabel.setText(getString(R.string.btn_myplaylist_with_size, myPlaylist.size()));
			} else {
				myPlaylistLabel.setText(getString(R.string.btn_myplaylist));
			}
			
			// Also starts observing here, so a playlist that arrives after onResume still gets its
			// listener.
			synchronized(playlistObserving) {
				if(myPlaylist != null && !playlistObserving) {
					myPlaylist.addListener(playlistListener);
					playlistObserving = true;
				}
			}
		}
	}

	/**
	 * Show the panel whenever the visibility hint changes
	 */
	@Override
	public void setUserVisibleHint(final boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		
		// slidingLayout is null until onCreateView has run.
		if(slidingLayout != null) {
			slidingLayout.showPanel();
		}
	}
	
	/**
	 * Reset the fragment and show the panel
	 */
	@Override
	public void reset() {
		super.reset();

		if(slidingLayout != null) {
			slidingLayout.showPanel();
		}
	}

	/**
	 * Handle Home-specific scroll tasks on scroll
	 * @param view The scroll view
	 * @param firstVisibleItem The first visible item
	 * @param visibleItemCount The visible item count
	 * @param totalItemCount The total count
	 */
	@Override
	public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) { 
		super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);

		// A laid-out child is needed to measure the row height.
		if (listView == null || slidingLayout == null || listView.getChildCount()<=0) {
			return;
		}

		View child = listView.getChildAt(0);
		int height = child.getHeight();
		
		// Estimates the absolute scroll offset by treating every row as having the first visible
		// row's height. For example, firstVisibleItem 2, height 100 and top -30 give -230.
		int extraOffset = -1*firstVisibleItem*height;
		float currentScrollOffset = child.getTop() + extraOffset;

		
		// When the first visible row changes, only the baseline is reset. The panel is toggled
		// only for moves larger than touchSlop within the same first row.
		if(firstVisibleItem != lastFirstVisibleItem) {
			lastScrollOffset = currentScrollOffset;
			lastFirstVisibleItem = firstVisibleItem;
		} else if(Math.abs(lastScrollOffset - currentScrollOffset) > touchSlop) {
            // A rising offset (content moving down) shows the panel and re-enables auto show. A
            // falling one hides it: from -230 to -250 with a slop of 16, the difference of 20
            // exceeds the slop, so the panel is hidden and panelAutoHide becomes false.
            if(lastScrollOffset < currentScrollOffset) {
				slidingLayout.showPanel();
				panelAutoHide = true;
			} else if(lastScrollOffset > currentScrollOffset) {
				slidingLayout.hidePanel();
				panelAutoHide = false;
			}
			
            // The baseline moves only after a toggle, so small moves add up until together they
            // pass touchSlop.
            lastScrollOffset = currentScrollOffset;
		}
	}

	@Override
	public void onScrollStateChanged(final AbsListView view, final int scrollState) {
		super.onScrollStateChanged(view, scrollState);

		// Clears focus when a touch drag starts. When the search view loses focus this way,
		// SearchFocusListener schedules its collapse.
		if(AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState && getActivity() != null) {
			View focus = getActivity().getCurrentFocus();
			if(focus != null) {
				focus.clearFocus();
			}
		}
	}
}
