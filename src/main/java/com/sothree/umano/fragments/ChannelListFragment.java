/*
 * Shows a catalog of channels as a grid or rows and loads first and continuation pages through
 * loaders. It also lets the user subscribe to one channel or bulk-unsubscribe several channels
 * picked in an action mode. The catalog comes from DataManager; if it isn't in memory at first
 * layout, it is loaded in the background and CatalogLoadListener binds it later. onCreateLoader
 * picks the request by loader id, handleLoadResult merges responses into the catalog, and refresh
 * decides the visible view, the footers and whether to restart CHANNEL_LOADER. All four loader ids
 * are destroyed on pause.
 */
package com.sothree.umano.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sothree.umano.AppEnvironment;
import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.adapter.ChannelActionListener;
import com.sothree.umano.adapter.ChannelGridAdapter;
import com.sothree.umano.adapter.ChannelListAdapter;
import com.sothree.umano.data.Catalog;
import com.sothree.umano.data.Catalog.CatalogConfig;
import com.sothree.umano.data.Channel;
import com.sothree.umano.data.ChannelListType;
import com.sothree.umano.data.DataManager;
import com.sothree.umano.data.User;
import com.sothree.umano.network.ApiEndpoint;
import com.sothree.umano.network.ApiLoader;
import com.sothree.umano.network.ApiRequest;
import com.sothree.umano.network.ApiResponse;
import com.sothree.umano.network.NullApiTask;
import com.sothree.umano.network.ResponseType;
import com.sothree.umano.util.FormatUtils;
import com.sothree.umano.util.MixpanelTracker;
import com.sothree.umano.util.SparseBooleanArrayParcelable;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelListFragment extends ActivityAwareFragment implements LoaderManager.LoaderCallbacks<ApiResponse>, ViewTreeObserver.OnGlobalLayoutListener, AbsListView.OnScrollListener, ChannelActionListener, Refreshable {
	private static final String TAG = "ChannelListFragment";

	private static final String ARG_CATALOG_CONFIG = "extra_catalog_config";
	private static final String ARG_ACTION_MODE = "extra_action_mode";
	static final String ARG_SELECTED_CHANNELS = "extra_selected_channels";
	private static final String ARG_CONTINUE_TOKEN = "extra_continue_token";
	private static final String ARG_DISPLAY_AS_LIST = "extra_display_as_list";
	private static final String ARG_DISPLAY_COUNT = "extra_display_count";
	public static final String ARG_SELF_LINK = "extra_self_link";
	public static final String ARG_SUBSCRIBE = "extra_subscribe";

	/**
	 * Loader ids. onCreateLoader builds a different request for each id, and handleLoadResult
	 * branches on them: CHANNEL_LOADER replaces the catalog contents, while SCROLL_LOADER appends
	 * the next page.
	 */
	static final int CHANNEL_LOADER = 1;
	static final int SCROLL_LOADER = 2;
	static final int SUBSCRIPTION_LOADER = 3;
	static final int BULK_SUBSCRIPTION_LOADER = 4;
	
	/**
	 * Catalog on display; null until the repository has it in memory. It is bound to the adapter
	 * under catalogLock by the layout and async-load paths.
	 */
	Catalog channelCatalog;
	/**
	 * The user's own catalog, looked up in onCreate and at first layout, and assigned by
	 * ConfigCatalogLoadListener when loaded in the background.
	 */
	Catalog myCatalog;
	CatalogConfig catalogConfig;
	public DataManager catalogRepository;
	
	private View loadingView;
	private View emptyView;
	
	private SwipeRefreshLayout refreshLayout;
	ListView listView;
	ChannelListAdapter channelAdapter;
	private ChannelGridAdapter gridAdapter;
	private boolean displayAsList;
	private int displayCount;
	
	private SparseBooleanArray selectedChannels;
	ActionMode actionMode;
	
	MenuItem actionItem;
	FrameLayout actionLayout;
	TextView actionButton;
	
	private View footerLoadingView;
	private TextView moreChannelsFooter;
	/**
	 * Cleared under syncLock whenever refreshDefaults runs. ConfigCatalogLoadListener calls
	 * refreshDefaults only while this is set.
	 */
	boolean pendingRefresh;
	
	/**
	 * Created in onCreate, so it is null before then. It guards binding channelCatalog to the
	 * adapter.
	 */
	Object catalogLock;
	/**
	 * Pairs refreshDefaults with clearing pendingRefresh, both here and in
	 * ConfigCatalogLoadListener.
	 */
	Object syncLock = new Object();
	
    /**
     * Shared by the long-press start and the restore in onCreate, so both get the same menu and
     * the same teardown.
     */
    private final ActionMode.Callback actionModeCallback = new ActionModeCallback(this);
	
	/**
	 * Returns a new instance of this fragment. 
	 * @param catalogConfig The configuration of the catalog to display.
	 * @return A new instance of {@code ChannelListFragment}.
	 */
	public static ChannelListFragment newInstance(CatalogConfig catalogConfig) {
		// displayCount 0 is never greater than the catalog size, so the more-channels footer stays
		// hidden.
		return newInstance(catalogConfig, false, 0);
	}
	
	/**
	 * Returns a new instance of this fragment. 
	 * @param catalogConfig The configuration of the catalog to display.
	 * @param displayAsList true to always display channels as rows, not grid cells.
	 * @return A new instance of {@code ChannelListFragment}.
	 */
	public static ChannelListFragment newInstance(CatalogConfig catalogConfig, boolean displayAsList) {
		return newInstance(catalogConfig, displayAsList, 0);
	}
	
	/**
	 * Returns a new instance of this fragment. 
	 * @param catalogConfig The configuration of the catalog to display.
	 * @param displayAsList true to always display channels as rows, not grid cells.
	 * @param displayCount The number of channels this represents, which may be greater than the actual number loaded.
	 * @return A new instance of {@code ChannelListFragment}.
	 */
	public static ChannelListFragment newInstance(CatalogConfig catalogConfig, boolean displayAsList, int displayCount) {
		// Configuration travels in the arguments so the framework can recreate the fragment with
		// it; onCreate reads it back.
		ChannelListFragment fragment = new ChannelListFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_CATALOG_CONFIG, catalogConfig);
        args.putBoolean(ARG_DISPLAY_AS_LIST, displayAsList);
        args.putInt(ARG_DISPLAY_COUNT, displayCount);
        fragment.setArguments(args);
        return fragment;
    }

    public ChannelListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Created before the early return below, so the lock exists even when no activity is
        // attached.
        catalogLock = new Object();
        
        if (getActivity() == null) {
        	return;
        }
        
        Bundle args = getArguments();
        if (args != null) {
        	if (args.containsKey(ARG_CATALOG_CONFIG)) {
        		catalogConfig = args.getParcelable(ARG_CATALOG_CONFIG);
        	}
        	displayAsList = args.getBoolean(ARG_DISPLAY_AS_LIST);
        	displayCount = args.getInt(ARG_DISPLAY_COUNT);
        }
        // A missing config is fatal because the title, the adapter options and the catalog lookups
        // all read it.
        if (catalogConfig == null) {
        	throw new IllegalArgumentException("ChannelListFragment started without CatalogConfig.");
        }
    	catalogRepository = DataManager.getInstance((UmanoApplication) getActivity().getApplication());
        // Null if the catalog isn't in memory yet; onGlobalLayout looks again and loads it in the
        // background.
        channelCatalog = catalogRepository.getCatalogForConfig(catalogConfig);
        
        CatalogConfig myCatalogConfig = new CatalogConfig(ChannelListType.MY_CATALOG, getResources());
        myCatalog = catalogRepository.getCatalogForConfig(myCatalogConfig);
        
        // Restores a selection session saved by onSaveInstanceState. The saved positions wait in
        // selectedChannels until onCreateView hands them to the new adapter.
        if (savedInstanceState != null && savedInstanceState.getBoolean(ARG_ACTION_MODE, false)) {
        	actionMode = getActivity().startActionMode(actionModeCallback);
        	selectedChannels = (SparseBooleanArray) savedInstanceState.getParcelable(ARG_SELECTED_CHANNELS);
        	actionMode.setTitle(getResources().getQuantityString(R.plurals.lbl_selected_count, selectedChannels.size(), selectedChannels.size()));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// Saved only when a mode and an adapter both exist, since the selection lives in the
    	// adapter.
    	if (actionMode != null && channelAdapter != null) {
    		outState.putBoolean(ARG_ACTION_MODE, true);
    		SparseBooleanArray items = channelAdapter.getSelectedItems();
        	outState.putParcelable(ARG_SELECTED_CHANNELS, new SparseBooleanArrayParcelable(items));
    	}
    }
    
    @Override
    public void onGlobalLayout() {
    	if (AppEnvironment.isDevModeEnabled()) {
    		Log.d(TAG, "onGlobalLayout - Layout has been drawn.");
    	}
    	// Removing the listener makes this run only once per inflated view, after its first layout
    	// pass.
    	if (getView() != null && getView().getViewTreeObserver() != null) {
    	//noinspection deprecation
    	getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
    	}
        // wasMissing is true when onCreate found no catalog. If one is found now, it is bound and
        // refreshed here. If it is still absent, it is loaded in the background and
        // CatalogLoadListener binds it.
        boolean wasMissing = channelCatalog == null;
        channelCatalog = catalogRepository.getCatalogForConfig(catalogConfig);
        if (channelCatalog == null) {
        	if (AppEnvironment.isDevModeEnabled()) {
        		Log.i(TAG, "The given Catalog wasn't found in memory, loading asynchronously.");
        	}
        	catalogRepository.loadCatalogAsync(catalogConfig, new CatalogLoadListener(this));
        } else if (wasMissing) {
        	synchronized(catalogLock) {
        		channelAdapter.setCatalog(channelCatalog);
        		// Fetches from the server only when the in-memory catalog reports itself expired.
        		refresh(channelCatalog.isExpired());
        	}
        }
        
        // The user's own catalog is handled the same way; its listener fills myCatalog and may run
        // a pending refreshDefaults.
        CatalogConfig myCatalogConfig = new CatalogConfig(ChannelListType.MY_CATALOG, getResources());
        myCatalog = catalogRepository.getCatalogForConfig(myCatalogConfig);
    	if (myCatalog == null) {
    		if (AppEnvironment.isDevModeEnabled()) {
        		Log.i(TAG, "My Catalog wasn't found in memory, loading asynchronously.");
        	}
    		catalogRepository.loadCatalogAsync(myCatalogConfig, new ConfigCatalogLoadListener(this, myCatalogConfig));
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	UmanoApplication app = (UmanoApplication) getActivity().getApplication();
    	
        View view = inflater.inflate(R.layout.fragment_channels, container, false);
        // Defers the catalog lookup and any background load to onGlobalLayout, after the view has
        // been laid out.
        view.getViewTreeObserver().addOnGlobalLayoutListener(this);
                
        listView = (ListView) view.findViewById(android.R.id.list);
        listView.setClickable(false);
        listView.setSelectionAfterHeaderView();
        
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        
        footerLoadingView = inflater.inflate(R.layout.include_list_item_loading, null);
		// Starting INVISIBLE matters because setFooterVisible treats VISIBLE as already attached;
		// this call therefore adds the footer and makes it visible.
		footerLoadingView.setVisibility(View.INVISIBLE);
		setFooterVisible(true, footerLoadingView);
        
		moreChannelsFooter =(TextView) inflater.inflate(R.layout.include_footer_more_channels, null);
		moreChannelsFooter.setTypeface(app.getTypeface("Light"));
		// Kept INVISIBLE so that refresh can attach it later through setFooterVisible.
		moreChannelsFooter.setVisibility(View.INVISIBLE);
		    		
        loadingView = view.findViewById(R.id.layout_loading);
		emptyView = view.findViewById(R.id.layout_empty_channels);
		
		TextView errorHeader = (TextView) emptyView.findViewById(R.id.error_header);
		errorHeader.setTypeface(app.getTypeface("Light"));
		errorHeader.setText(view.getResources().getString(R.string.lbl_no_channels));
        
        // Configs other than MY_CATALOG get the add item from the constructor; MY_CATALOG configs
        // have it switched on just below.
        boolean showAddItem = !ChannelListType.MY_CATALOG.equals(catalogConfig.type) || displayAsList;
		channelAdapter = new ChannelListAdapter(getActivity(), showAddItem);
		// Passes on a selection restored in onCreate, since the adapter didn't exist yet at that
		// point.
		if (selectedChannels != null) {
			channelAdapter.setSelectedItems(selectedChannels);
		}
		
		if (ChannelListType.MY_CATALOG.equals(catalogConfig.type)) {
			channelAdapter.setShowAddItem(true);
		}
		
		channelAdapter.setListener(this);
		
		// Column count comes from resources and differs for compact and detailed cells. The grid
		// adapter receives channelAdapter and the cell spacing.
		int columns = !channelAdapter.isDetailed() ? getResources().getInteger(R.integer.channels_per_row) : getResources().getInteger(R.integer.list_channels_per_row);
		gridAdapter = new ChannelGridAdapter(getActivity(), channelAdapter, 
				columns, (int) getResources().getDimension(R.dimen.clip_list_cell_spacing));
        listView.setAdapter(gridAdapter);
        
        // Binding under catalogLock keeps this from interleaving with CatalogLoadListener
        // replacing channelCatalog. With no catalog yet, refresh only shows the loading state.
        synchronized(catalogLock) {
	        if (channelCatalog != null) {
	        	channelAdapter.setCatalog(channelCatalog);
	        }
	        refresh(channelCatalog != null && channelCatalog.isExpired());
        }
        
        return view;
    }

	@Override
	public View getHeaderView() {
		return null;
	}
	
	@Override
	public String getTitle(Context context) {
		return catalogConfig != null ? catalogConfig.title : null;
	}

	@Override
	public String getSubtitle(Context context) {
		return null;
	}
	
	/**
	 * Shows either the loading view, if the {@link Catalog} has no content yet, or 
	 * the activity's loading indicator.
	 */
	protected void showContentOrLoading() {
		// An empty catalog without a timestamp has never loaded, so the full-screen loading view
		// is used. In any other state the content stays and only the activity's indicator starts.
		if (channelCatalog == null || (channelCatalog.isEmpty() && !channelCatalog.hasTimestamp())) {
			showOnlyView(loadingView);
		} else if (activityRef != null && activityRef.get() != null) {
			activityRef.get().startRefreshing();
		}		
	}
	
	/**
	 * Hides the footer and shows the list.
	 */
	protected void showListAndHideFooter() {
		setFooterVisible(false, footerLoadingView);
		showOnlyView(listView);
	}
	
	private void showOnlyView(View viewToShow) {
		// loadingView is null until onCreateView runs; listView and emptyView are assigned in that
		// same pass, so this one check covers all three views.
		if (loadingView != null) {
			loadingView.setVisibility(loadingView == viewToShow ? View.VISIBLE : View.GONE);
			listView.setVisibility(listView == viewToShow ? View.VISIBLE : View.GONE);
			emptyView.setVisibility(emptyView == viewToShow ? View.VISIBLE : View.GONE);
		}
	}
	
	@Override
    public void onResume() {
        super.onResume();
        if (activityRef != null && activityRef.get() != null) {
        	activityRef.get().addRefreshLayout(refreshLayout);
        }
        
        // Re-attaches the listener removed in onPause and fetches again only if the catalog has
        // expired.
        if (channelAdapter != null) {
        	channelAdapter.setListener(this);
        	refresh(channelCatalog != null && channelCatalog.isExpired());
        }
        
        listView.setOnScrollListener(this);
    }
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Each time the fragment becomes visible, refresh runs and fetches only an expired
		// catalog. Only MY_CATALOG visits are tracked.
		if (isVisibleToUser) {
			refresh(channelCatalog != null && channelCatalog.isExpired());
		}
		if (isVisibleToUser && catalogConfig != null && ChannelListType.MY_CATALOG.equals(catalogConfig.type)) {
			MixpanelTracker.getInstance(getActivity()).track("nav.channels");
		}
	}
		
	@Override
	public void onPause() {
		super.onPause();
		
        if (channelAdapter != null) {
			channelAdapter.setListener(null);
		}
	
        // The loading footer is detached here and set GONE. setFooterVisible treats any state but
        // VISIBLE as detached, so a later show call adds it again.
        if (listView.getFooterViewsCount() > 0 && footerLoadingView.getVisibility() == View.VISIBLE) {
        	listView.removeFooterView(footerLoadingView);
        	footerLoadingView.setVisibility(View.GONE);
        }
		if (activityRef != null && activityRef.get() != null) {
			activityRef.get().removeRefreshLayout(refreshLayout);
			activityRef.get().stopRefreshing();
		}
		// Destroying every loader stops results of in-flight requests from arriving after pause.
		// The refresh in onResume restarts CHANNEL_LOADER when needed.
		getLoaderManager().destroyLoader(CHANNEL_LOADER);
		getLoaderManager().destroyLoader(SCROLL_LOADER);
		getLoaderManager().destroyLoader(SUBSCRIPTION_LOADER);
		getLoaderManager().destroyLoader(BULK_SUBSCRIPTION_LOADER);
	}
	
	@Override
	public Loader<ApiResponse> onCreateLoader(int id, Bundle args) {
		ApiLoader loader = null;
		// With no catalog there is nothing to fill, so every id gets a NullApiTask.
		if (channelCatalog == null) {
			loader = new NullApiTask(getActivity());
		} else if (id == SUBSCRIPTION_LOADER) {
			String url = null;
			if (args != null) {
				url = args.getString(ARG_SELF_LINK);
			}
			
			boolean subscribe = false;
			if (args != null) {
				subscribe = args.getBoolean(ARG_SUBSCRIBE, false);
			}
			
			// The self link is the channel id put in the bundle by onSubscribeClick. The action is
			// subscribe or unsubscribe, following the channel's already-flipped state.
			if (url != null) {
				List<NameValuePair> params = new LinkedList<NameValuePair>();
				params.add(new BasicNameValuePair("action", subscribe ? "subscribe": "unsubscribe"));
				loader = new ApiLoader(getActivity(), new ApiRequest(ApiEndpoint.CHANNEL_SUBSCRIBE, url, params));
			} else {
				loader = new NullApiTask(getActivity());
			}
		} else if (id == BULK_SUBSCRIPTION_LOADER) {
			if (channelAdapter == null) {
				loader = new NullApiTask(getActivity());
			} else {
				
				// Builds one {_id, action: unsubscribe} object for each selected adapter position,
				// holding the adapter's monitor while iterating. For example, positions 0 and 2
				// selected give a two-element array.
				SparseBooleanArray channels = (SparseBooleanArray) args.getParcelable(ARG_SELECTED_CHANNELS);
				JSONArray channelArray = new JSONArray();
				synchronized(channelAdapter) {
					for (int i = 0; i < channelAdapter.getCount(); i++) {
						if (channels.get(i)) {
							Channel channel = channelAdapter.getChannel(i);
							try {
								JSONObject channelObj = new JSONObject();
								channelObj.put("_id", channel.getId());
								channelObj.put("action", "unsubscribe");
								channelArray.put(channelObj);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}
				UmanoApplication app = (UmanoApplication) getActivity().getApplication();
				User currentUser = app.getCurrentUser();
				// The bulk request targets the current user's id and carries the JSON array as its
				// payload.
				ApiRequest request = new ApiRequest(ApiEndpoint.USER_BULK_SUBSCRIBE, currentUser.getMongoId(), null);
				request.setPayload(channelArray.toString());
				loader = new ApiLoader(getActivity(), request);
			}
		} else {
			// With a continue token (the SCROLL_LOADER bundle), every type uses CHANNELS_CONTINUE
			// with the token as its target. Without one, each type uses its first-page endpoint;
			// POPULAR then has a null target, and LABEL and SEARCH send their query parameters
			// only on the first page.
			String token = args == null ? null : args.getString(ARG_CONTINUE_TOKEN);

			ChannelListType type = channelCatalog.getType();
			switch(type) {
				case MY_CATALOG: {
					UmanoApplication app = (UmanoApplication) getActivity().getApplication();
					User currentUser = app.getCurrentUser();
					loader = new ApiLoader(getActivity(), new ApiRequest(token == null ? ApiEndpoint.USER_CHANNELS : ApiEndpoint.CHANNELS_CONTINUE, token == null ? currentUser.getMongoId() : token, null));
					break;
				}
				case POPULAR: {
					loader = new ApiLoader(getActivity(), new ApiRequest(token == null ? ApiEndpoint.CHANNELS_POPULAR : ApiEndpoint.CHANNELS_CONTINUE, token, null));
					break;
				}
				case SUBSCRIBERS: {
					loader = new ApiLoader(getActivity(), new ApiRequest(token == null ? ApiEndpoint.CHANNEL_LOAD_SUBSCRIBERS : ApiEndpoint.CHANNELS_CONTINUE, token == null ? channelCatalog.getContentId() : token, null));
					break;
				}
				case FOLLOW_UPS: {
					loader = new ApiLoader(getActivity(), new ApiRequest(token == null ? ApiEndpoint.CLIP_LOAD_FOLLOW_UPS : ApiEndpoint.CHANNELS_CONTINUE, token == null ? channelCatalog.getContentId() : token, null));
					break;
				}
				case SET: {
					// SET catalogs make no request.
					loader = new NullApiTask(getActivity());
					break;
				}
				case LABEL: {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("label", channelCatalog.getContentId()));
					loader = new ApiLoader(getActivity(), new ApiRequest(token == null ? ApiEndpoint.CHANNELS_SEARCH : ApiEndpoint.CHANNELS_CONTINUE, token == null ? null : token, token == null ? params : null));
					break;
				}
				case SEARCH: {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("query", channelCatalog.getContentId()));
					loader = new ApiLoader(getActivity(), new ApiRequest(token == null ? ApiEndpoint.CHANNELS_SEARCH : ApiEndpoint.CHANNELS_CONTINUE, token == null ? null : token, token == null ? params : null));
					break;
				}
				default: {
					loader = new NullApiTask(getActivity());
					break;
				}
			}
		}
		return loader;
	}
	
	@Override
	public void onLoadFinished(Loader<ApiResponse> loader, ApiResponse payload) {
		handleLoadResult(loader, payload);
	}
	
	@Override
	public void onLoaderReset(Loader<ApiResponse> loader) {
		
	}
	
	public void handleLoadResult(Loader<ApiResponse> loader, ApiResponse payload) {
		// Late results after the activity is gone, or empty callbacks, are dropped.
		if (loader == null || payload == null || getActivity() == null) {
			return;
		}
		if (activityRef != null && activityRef.get() != null) {
			activityRef.get().stopRefreshing();
		}
		// Destroying the finished loader keeps its result from being delivered again, and the id
		// can be restarted fresh.
		getLoaderManager().destroyLoader(loader.getId());
		if (payload.getType() == ResponseType.ERROR) {
			UmanoApplication app = (UmanoApplication) getActivity().getApplication();
			// The server error message is shown only while online.
			if (app.isOnline() && (activityRef != null && activityRef.get() != null)) {
				activityRef.get().showStatus(getResources().getString(R.string.error_server_error));
			}
			showListAndHideFooter();
			// After a failed subscription change the catalog is reloaded, because the
			// single-channel path already flipped the channel locally.
			if (loader.getId() == SUBSCRIPTION_LOADER || loader.getId() == BULK_SUBSCRIPTION_LOADER) {
				refresh(true);
			}
		} else if (loader.getId() == SUBSCRIPTION_LOADER || 
				loader.getId() == BULK_SUBSCRIPTION_LOADER) {
			if (activityRef != null && activityRef.get() != null) {
				activityRef.get().stopRefreshing();
			}
			// Running refreshDefaults and clearing the flag under syncLock mirrors
			// ConfigCatalogLoadListener, so the two can't interleave on pendingRefresh.
			synchronized (syncLock) {
				catalogRepository.refreshDefaults();

				pendingRefresh = false;
			}

			// Only bulk changes reload the list; a single toggle is already shown by
			// onSubscribeClick.
			if (loader.getId() == BULK_SUBSCRIPTION_LOADER) {
				refresh(true);
			}
		} else {
			// A CHANNEL_LOADER page replaces the contents; SCROLL_LOADER pages are appended after
			// what is already there.
			if (loader.getId() == CHANNEL_LOADER) {
				channelCatalog.clear();
			}

			channelCatalog.addAll(payload.getChannelNames());
			channelCatalog.setTimestamp(System.currentTimeMillis());
			// Stores the token used to continue loading the next page
			channelCatalog.setName(payload.getNextCursor());

			// Hands the updated catalog and the delivered channel objects to the repository.
			catalogRepository.putCatalog(channelCatalog, payload.getChannels());

			// false redraws without starting another request.
			refresh(false);
		}
	}

	@Override
	public void refresh(Boolean loadRemote) {
		// Until the catalog, the adapter and the activity all exist, nothing can be bound, so only
		// the loading state is shown.
		if (channelCatalog == null || channelAdapter == null || getActivity() == null) {
			showContentOrLoading();
			return;
		}
		UmanoApplication app = (UmanoApplication) getActivity().getApplication();

		channelAdapter.notifyDataSetChanged();
		// An empty adapter with a timestamp means a finished load returned nothing, so the empty
		// view shows. With false the method stops here and keeps that view.
		if (channelAdapter.isEmpty() && channelCatalog.hasTimestamp()) {
			showOnlyView(emptyView);

			if (loadRemote != null && !loadRemote) {
				return;
			}
		} else {
			showListAndHideFooter();
		}

		// The more-channels footer needs no continue token, a timestamp, and fewer loaded channels
		// than displayCount. For example, displayCount 120 with 20 loaded shows a count of 100,
		// formatted by FormatUtils.formatCount with 3 as its second argument.
		if (TextUtils.isEmpty(channelCatalog.getName()) && channelCatalog.size() < displayCount && channelCatalog.hasTimestamp()) {
			moreChannelsFooter.setText(getResources().getQuantityString(R.plurals.lbl_more_listeners, displayCount - channelCatalog.size(), FormatUtils.formatCount(displayCount - channelCatalog.size(), 3)));
			setFooterVisible(true, moreChannelsFooter);
		} else {
			setFooterVisible(false, moreChannelsFooter);
		}

		// A remote load starts only while online. Offline, the indicator stops and the cached list
		// is shown.
		if (loadRemote != null && loadRemote) {
			if (app.isOnline()) {
				showContentOrLoading();
				getLoaderManager().restartLoader(CHANNEL_LOADER, null, this);
			} else if (activityRef != null) {
				if (activityRef != null && activityRef.get() != null) {
					activityRef.get().stopRefreshing();
				}
				showListAndHideFooter();
			}
		} else {
			if (activityRef != null && activityRef.get() != null) {
				activityRef.get().stopRefreshing();
			}
			showListAndHideFooter();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view,
			int scrollState) {
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (getActivity() == null || channelCatalog == null) {
			return;
		}
		// The catalog's name holds the continue token, so a name means more pages can be
		// requested.
		if (channelCatalog.hasName()) {
			UmanoApplication app = (UmanoApplication) getActivity().getApplication();
			// Percentage of items reached. For example, first 30 plus 20 visible out of 60 gives
			// about 83.3, which is above 80 and requests the next page. hasRunningLoaders allows
			// only one page request at a time.
			float scrolledRatio = 100F * (float) (firstVisibleItem + visibleItemCount) / (float) totalItemCount;
			if (app.isOnline() && scrolledRatio > 80 && !getLoaderManager().hasRunningLoaders()) {
				setFooterVisible(true, footerLoadingView);
				
				Bundle b = new Bundle();
				b.putString(ARG_CONTINUE_TOKEN, channelCatalog.getName());
				getLoaderManager().restartLoader(SCROLL_LOADER, b, this);
			}
		} else if (!channelCatalog.hasName()){
			
		}
	}

	@Override
	public void onAddClick() {
		// Leaves selection mode before handing over to the activity.
		if (actionMode != null) {
			actionMode.finish();
		}
		if (activityRef != null && activityRef.get() != null) {
			activityRef.get().showLabel(null);
		}
	}

	@Override
	public void onChannelClick(int position) {
		// In selection mode a tap toggles the position and updates the count in the title;
		// otherwise it opens the channel.
		if (actionMode != null) {
			channelAdapter.toggleSelection(position);
	        actionMode.setTitle(getResources().getQuantityString(R.plurals.lbl_selected_count, 
	        		channelAdapter.getSelectedItems().size(), channelAdapter.getSelectedItems().size()));
		} else if (activityRef != null && activityRef.get() != null) {
			activityRef.get().showChannel(channelAdapter.getChannel(position));
		}
	}
	
	@Override
	public void onSubscribeClick(int position) {
		// Adapter items are channel ids resolved through the repository; ids it doesn't know are
		// ignored.
		String channelId = (String) channelAdapter.getItem(position);
		Channel channel = catalogRepository.getChannel(channelId);
		if (channel == null) {
			return;
		}
		
		UmanoApplication app = (UmanoApplication) getActivity().getApplication();
		if (app.isOnline()) {
			MixpanelTracker.getInstance(getActivity()).track("channel.follow", 
					"on", !channel.isSubscribed() ? "1" : "0", "from", 
						"selection");
			// The channel is flipped and redrawn before the request, and the loader is given the
			// new state as the action to send. A failure is handled in handleLoadResult by
			// reloading.
			channel.setSubscribed(!channel.isSubscribed());
			channelAdapter.notifyDataSetChanged();
			Bundle b = new Bundle();
			b.putString(ARG_SELF_LINK, channel.getId());
			b.putBoolean(ARG_SUBSCRIBE, channel.isSubscribed());
			getLoaderManager().restartLoader(SUBSCRIPTION_LOADER, b, this);
			if (activityRef != null && activityRef.get() != null) {
				activityRef.get().startRefreshing();
			}
		} else {
			if (activityRef != null && activityRef.get() != null) {
				activityRef.get().showStatus(getResources().getString(R.string.error_no_connection));
			}
		}
	}

	@Override
	public boolean onChannelLongClick(int position) {
        // Selection mode exists only for the user's own catalog in grid display. A long press
        // while the mode is active isn't consumed.
        if (actionMode == null && !displayAsList && ChannelListType.MY_CATALOG.equals(catalogConfig.type)) {
            actionMode = getActivity().startActionMode(actionModeCallback);
            channelAdapter.toggleSelection(position);
            actionMode.setTitle(getResources().getQuantityString(R.plurals.lbl_selected_count,
            		channelAdapter.getSelectedItems().size(), channelAdapter.getSelectedItems().size()));
            return true;
        }
        return false;
	}
	
	/**
	 * Visibility doubles as the attachment record: VISIBLE means added, so repeated show calls do
	 * nothing. A hide needs a footer that isn't INVISIBLE, at least one footer on the list and an
	 * adapter.
	 */
	protected void setFooterVisible(boolean visible, View footerView) {
		if (footerView == null || listView == null) {
			return;
		} else if (visible) {
			if (footerView.getVisibility() == View.VISIBLE) {
				return;
			} else {
				footerView.setVisibility(View.VISIBLE);
				listView.addFooterView(footerView);
			}
		} else {
			if (footerView.getVisibility() == View.INVISIBLE
					|| listView.getFooterViewsCount() == 0 
					|| listView.getAdapter() == null) {
				return;
			} else {
				footerView.setVisibility(View.INVISIBLE);
				listView.removeFooterView(footerView);
			}
		}
		// Reached only after an actual add or remove; every early return skips the notification.
		if (channelAdapter != null) {
			channelAdapter.notifyDataSetChanged();
		}
	}
	
}
