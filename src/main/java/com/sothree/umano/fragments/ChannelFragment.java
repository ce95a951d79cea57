/*
 * Shows a channel's profile as a header above the tabbed lists of TabbedListFragment: a blurred
 * cover image, a round profile picture, the name and username, the subscriber count, the
 * description, the website and a subscribe or edit-profile button. onCreate takes the channel from
 * the arguments, prefers the DataManager's copy with the same id, and starts an async load of the
 * user's catalog if it isn't in memory. Loader 201 refetches the channel; its result replaces
 * channel, is cached, redraws the header through updateHeader and loads the channel's playlist.
 * Loader 202 sends a subscribe or unsubscribe request that matches the channel's current
 * isSubscribed flag, and an ERROR response inverts that flag back. Both loaders are destroyed in
 * onPause, and in portrait onScroll fades the action bar in as the header scrolls away.
 */
package com.sothree.umano.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sothree.umano.AppEnvironment;
import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.data.Catalog;
import com.sothree.umano.data.Channel;
import com.sothree.umano.data.ChannelListType;
import com.sothree.umano.data.DataManager;
import com.sothree.umano.data.Playlist;
import com.sothree.umano.data.PlaylistType;
import com.sothree.umano.data.User;
import com.sothree.umano.graphics.BlurTransformation;
import com.sothree.umano.graphics.CircleTransform;
import com.sothree.umano.graphics.ViewUtils;
import com.sothree.umano.login.ColorFilterTouchListener;
import com.sothree.umano.network.ApiEndpoint;
import com.sothree.umano.network.ApiLoader;
import com.sothree.umano.network.ApiRequest;
import com.sothree.umano.network.ApiResponse;
import com.sothree.umano.network.NullApiTask;
import com.sothree.umano.network.ResponseType;
import com.sothree.umano.util.FormatUtils;
import com.sothree.umano.util.MixpanelTracker;
import com.sothree.umano.util.StorageUtils;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ChannelFragment extends TabbedListFragment implements LoaderManager.LoaderCallbacks {

    private View headerView;
    private TextView headerTitle;
    private TextView usernameText;
    private ImageView headerImage;
    private FrameLayout imageLayout;
    private View profileImageLayout;
    private ImageView profileImage;
    private View infoLayout;
    private TextView followersText;
    private Button followButton;
    private TextView followersCountText;
    TextView descriptionText;
    private TextView urlText;
    private View urlDivider;
    private View topDivider;

    /**
     * Set in onCreate, which throws when it is missing, and afterwards replaced only by a non-null
     * channel from loader 201; the 202 request and its rollback read and flip its subscribed flag.
     */
    Channel channel;
    /**
     * True while a subscription request is in flight. It is cleared only under catalogLock, when the 202
     * result arrives.
     */
    boolean subscriptionPending;

    /**
     * Null when the catalog wasn't in memory during onCreate; the async load is then handed a
     * callback built from this fragment and the same config.
     */
    Catalog myCatalog;
    /**
     * Created in onCreate; here it guards the refreshDefaults call together with the clearing of
     * subscriptionPending.
     */
    Object catalogLock;
    DataManager dataManager;

    private MenuItem historyItem;
    private MenuItem settingsItem;

    /**
     * LoaderCallbacks is implemented raw, so the result arrives as Object and is cast to
     * ApiResponse before onLoadResult, which also handles NullApiTask loaders.
     */
    @Override
    public void onLoadFinished(android.support.v4.content.Loader loader, Object data) {
        onLoadResult(loader, (ApiResponse) data);
    }

    public ChannelFragment() {

    }

    /**
     * The channel is stored under EXTRA_CHANNEL_SELF_LINK; a null channel leaves the key out, and
     * onCreate then throws IllegalArgumentException.
     */
    public static ChannelFragment newInstance(Channel self) {
        ChannelFragment fragment = new ChannelFragment();
        Bundle args = new Bundle();
        if (self != null) {
            args.putParcelable("EXTRA_CHANNEL_SELF_LINK", self);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Does nothing before addHeaders has built the header, and nothing in landscape, where the
     * cover image and info layout are hidden.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        if (headerView != null && getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            TypedValue tv = new TypedValue();
            if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
            {
                int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());

                // Fade the action bar and header texts as the header scrolls under the action bar
                int pos = firstVisibleItem > 0 ? 0 : headerView.getBottom() - actionBarHeight - infoLayout.getHeight();
                // Worked example with a 56 px action bar, a 400 px header and a 100 px info row:
                // unscrolled, the header bottom is 400, so pos = 244 and percentChanged = 244 /
                // 244 = 1; half way, pos = 122 gives 0.5; once the header is no longer the first
                // item, pos = 0 gives 0; a negative pos clamps to 0.
                float percentChanged = Math.max(0f, (float)pos / (headerView.getHeight() - actionBarHeight - infoLayout.getHeight()));
                // Continuing the example, 255 - 65025 * percentChanged / (255 - 56) gives alpha 0
                // at 1 (the raw -71 is clamped), 92 at 0.5 and 255 at 0, so the action bar is
                // clear over the image and opaque once it is gone.
                int alpha = Math.max(0, 255 - (int)(Math.pow(255, 2) * percentChanged / (255 - actionBarHeight)));

                if (activityRef != null && activityRef.get() != null) activityRef.get().setHeaderAlpha(Math.min(255, alpha));
                // The title and username fade opposite to the action bar: at alpha 0 they are
                // fully visible, at 255 they are hidden.
                if (headerTitle != null) {
                    headerTitle.setAlpha(1f - (float)alpha/255f);
                }
                if (usernameText != null) {
                    usernameText.setAlpha(1f - (float)alpha/255f);
                }
                // Top padding grows from 0 at percentChanged 1 to the full action bar height at
                // percentChanged 0, which is 56 px in the example.
                imageLayout.setPadding(0, (int)(actionBarHeight - actionBarHeight*percentChanged), 0, 0);
            }
        }
    }

    /**
     * dataManager, catalogLock, myCatalog and channel are all set before super.onCreate runs; a
     * missing channel argument throws instead of leaving channel null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        dataManager = DataManager.getInstance((UmanoApplication) getActivity().getApplication());
        catalogLock = new Object();
        Catalog.CatalogConfig config = new Catalog.CatalogConfig(ChannelListType.MY_CATALOG, getResources());
        myCatalog = dataManager.getCatalogForConfig(config);
        if (myCatalog == null) {
            if (AppEnvironment.isDevModeEnabled()) Log.i("ClipListFragment", "My Catalog wasn't found in memory, loading asynchronously.");
            dataManager.loadCatalogAsync(config, new CatalogConfigCallback(this, config));
        }

        if (getArguments() != null && getArguments().containsKey("EXTRA_CHANNEL_SELF_LINK")) {
            channel = getArguments().getParcelable("EXTRA_CHANNEL_SELF_LINK");
        }

        if (channel == null) {
            throw new IllegalArgumentException("ChannelFragment started using invalid self link.");
        }

        // If the DataManager holds a channel with this id, that instance replaces the one taken
        // from the arguments.
        Channel newChannel = dataManager.getChannel(channel.getId());
        if (newChannel != null) channel = newChannel;

        MixpanelTracker.getInstance(getActivity()).track("channel.render");

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        historyItem = menu.findItem(R.id.menu_item_listening_history);
        settingsItem = menu.findItem(R.id.menu_item_settings);
    }

    /**
     * Both items were looked up in onCreateOptionsMenu; they show only on the user's own channel,
     * and loader 201 invalidates the menu when it delivers a new channel, so this check runs
     * again.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        historyItem.setVisible(isOwnChannel());
        settingsItem.setVisible(isOwnChannel());
    }

    /**
     * History records a tracker event and opens the MY_LISTENS playlist, returning true even
     * without an activity; settings returns false when the activity reference is unset or cleared.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case R.id.menu_item_listening_history:
                MixpanelTracker.getInstance(getActivity()).track("nav.history");
                if (activityRef != null && activityRef.get() != null) activityRef.get().showPlaylist(new Playlist.PlaylistConfig(PlaylistType.MY_LISTENS, getResources()));
                return true;
            case R.id.menu_item_settings:
                if (activityRef != null && activityRef.get() != null) {
                    activityRef.get().showSettings();
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any pending Picasso load into the header image so that it is not delivered after
        // the fragment is destroyed.
        if (headerImage != null) com.squareup.picasso.Picasso.with(getActivity()).cancelRequest(headerImage);
    }

    /**
     * After this, a request still running when the fragment pauses has no result delivered;
     * refresh can start loader 201 again.
     */
    @Override
    public void onPause() {
        super.onPause();
        getLoaderManager().destroyLoader(201);
        getLoaderManager().destroyLoader(202);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request code 3123 forces a refetch of the channel regardless of staleness or
            // connectivity.
            case 3123:
                refresh(true);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean isTransparentHeader() {
        // Transparent in portrait only, matching addHeaders, which hides the cover and info layout
        // in landscape, and onScroll, which fades only in portrait.
        return getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    public Channel getChannel() {
        return channel;
    }

    @Override
    protected TabPagerAdapter getPagerAdapter() {
        return new ChannelPagerAdapter(this);
    }

    @Override
    protected boolean shouldShowLoading() {
        return false;
    }

    /**
     * Runs only with a non-null inflater and list view. The header is inflated, given the app's
     * typefaces, filled by updateHeader and added as a non-selectable list header before the
     * superclass adds its own, so it comes first.
     */
    @Override
    protected void addHeaders(LayoutInflater inflater, ListView listView) {
        if (inflater != null && listView != null) {
            headerView = inflater.inflate(R.layout.include_header_channel, null);
            headerImage = (ImageView) headerView.findViewById(R.id.image);
            ViewUtils.setViewScale(headerImage, 1.2f);
            imageLayout = (FrameLayout) headerView.findViewById(R.id.image_layout);
            imageLayout.setVisibility((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? View.GONE : View.VISIBLE);
            profileImageLayout = headerView.findViewById(R.id.layout_profile_image);
            profileImage = (ImageView) headerView.findViewById(R.id.profile_image);
            infoLayout = headerView.findViewById(R.id.info_layout);
            infoLayout.setVisibility((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? View.GONE : View.VISIBLE);
            UmanoApplication app = ((UmanoApplication) getActivity().getApplication());
            followersCountText = (TextView)headerView.findViewById(R.id.txt_followers_count);
            followersCountText.setTypeface(app.getTypeface("Regular"));
            headerView.findViewById(R.id.followers_layout).setOnClickListener(new ChannelFollowClickListener(this));
            descriptionText = (TextView)headerView.findViewById(R.id.txt_channel_description);
            descriptionText.setTypeface(app.getTypeface("Light"));
            urlText = (TextView)headerView.findViewById(R.id.txt_channel_url);
            urlText.setTypeface(app.getTypeface("Light"));
            urlDivider = headerView.findViewById(R.id.desc_url_divider);
            topDivider = headerView.findViewById(R.id.desc_top_divider);
            float dp = getResources().getDisplayMetrics().density;
            headerTitle = (TextView)headerView.findViewById(R.id.txt_channel_header);
            headerTitle.setTypeface(app.getTypeface("Regular"));
            // Shadow sizes are in dp scaled by density; at density 2 the title shadow has a radius
            // of 3 px and an offset of 2 px.
            headerTitle.setShadowLayer(1.5f * dp, 1.0f * dp, 1.0f * dp, Color.BLACK);
            usernameText = (TextView) headerView.findViewById(R.id.txt_channel_username);
            usernameText.setTypeface(app.getTypeface("Light"));
            usernameText.setShadowLayer(1.0f * dp, 0.5f * dp, 0.5f * dp, Color.BLACK);
            followButton = (Button) headerView.findViewById(R.id.btn_follow);
            followersText = (TextView) headerView.findViewById(R.id.txt_followers);
            followersText.setTypeface(app.getTypeface("Light"));
            // headerImage is assigned by now, so updateHeader fills the views instead of returning
            // early.
            updateHeader();
            listView.addHeaderView(headerView, null, false);
            super.addHeaders(inflater, listView);
        }
    }

    @Override
    public String getTitle(Context context) {
        return channel != null ? channel.getName() : null;
    }

    /**
     * Loader 201 restarts when overrideAutoRefresh is true; when it is null, only if the channel
     * is stale and the app is online; when it is false, never. Whenever an activity is attached,
     * the channel is put back into the DataManager and the superclass refresh runs.
     */
    @Override
    public void refresh(Boolean overrideAutoRefresh) {
        if (getActivity() != null) {
            UmanoApplication app = (UmanoApplication) getActivity().getApplication();
            if ((overrideAutoRefresh != null && overrideAutoRefresh) || (overrideAutoRefresh == null && channel != null && channel.isStale() && app.isOnline())) {
                getLoaderManager().restartLoader(201, null, this);
            }
            dataManager.putChannel(channel);
            super.refresh(overrideAutoRefresh);
        }
    }

    /**
     * Id 201 builds a CHANNEL_LOAD request and id 202 a CHANNEL_SUBSCRIBE request, both for the
     * channel's id, and each starts the activity's refreshing state, which onLoadResult stops; any
     * other id gets a NullApiTask, whose result onLoadResult ignores.
     */
    @Override
    public android.support.v4.content.Loader<ApiResponse> onCreateLoader(int id, Bundle args) {
        android.support.v4.content.Loader<ApiResponse> loader = null;
        if (id == 201) {
            if (activityRef != null && activityRef.get() != null) activityRef.get().startRefreshing();
            if (activityRef != null && activityRef.get() != null) activityRef.get().startRefreshing();

            // Both startRefreshing calls run whenever loader 201 is created.
            loader = new ApiLoader(getActivity(), new ApiRequest(ApiEndpoint.CHANNEL_LOAD, channel.getId(), null));
        } else if (id == 202) {
            if (activityRef != null && activityRef.get() != null) activityRef.get().startRefreshing();

            List<NameValuePair> params = new LinkedList<NameValuePair>();
            // The action mirrors the flag as it stands now, subscribe for a channel marked
            // subscribed and unsubscribe otherwise, so the flag must already hold the wanted state
            // when loader 202 is created.
            params.add(new BasicNameValuePair("action", channel.isSubscribed() ? "subscribe" : "unsubscribe"));
            loader = new ApiLoader(getActivity(), new ApiRequest(ApiEndpoint.CHANNEL_SUBSCRIBE, channel.getId(), params));
        }
        else {
            loader = new NullApiTask(getActivity());
        }
        return loader;
    }

    /**
     * Ignores null loaders or data, NullApiTask and a detached fragment. Each handled loader is
     * destroyed at once, so the next request with the same id builds a new loader with fresh
     * request parameters.
     */
    public void onLoadResult(android.support.v4.content.Loader<ApiResponse> loader, ApiResponse data) {
        if (loader != null && data != null && !(loader instanceof NullApiTask) && getActivity() != null) {
            getLoaderManager().destroyLoader(loader.getId());
            if (loader.getId() == 201) {
                Channel chan = data.getChannel();
                if (activityRef != null && activityRef.get() != null) activityRef.get().stopRefreshing();
                // A response without a channel only stops the refreshing indicator; the current
                // channel and header are kept.
                if (chan != null) {
                    // The options menu depends on isOwnChannel, so it is rebuilt for the new
                    // channel.
                    if (getActivity() != null) getActivity().supportInvalidateOptionsMenu();
                    channel = chan;
                    dataManager.putChannel(chan);
                    updateHeader();
                    loadPlaylist(new Playlist.PlaylistConfig(channel, getResources()));
                }
            }
            else if (loader.getId() == 202) {
                if (activityRef != null && activityRef.get() != null) activityRef.get().stopRefreshing();
                // Roll back the optimistic subscription change when the request failed
                if (data.getType() == ResponseType.ERROR) {
                    channel.setSubscribed(!channel.isSubscribed());
                    updateHeader();
                }
                // The channel is cached whether the request succeeded or was rolled back.
                dataManager.putChannel(channel);
                // refreshDefaults and clearing the pending flag happen under catalogLock together, so
                // code synchronizing on catalogLock sees both or neither.
                synchronized (catalogLock) {
                    dataManager.refreshDefaults();
                    subscriptionPending = false;
                }
            }
        }
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader loader) {

    }

    /**
     * Can run again for each new channel or subscription change; the listeners on the description,
     * the URL and the button are replaced with fresh instances on every run.
     */
    final void updateHeader() {
        // Does nothing until addHeaders has created the header views.
        if (channel != null && headerImage != null) {
            // The blurred cover loads only for a non-empty URL in portrait; it is resized to the
            // screen width by the channel_detail_image_height dimension and cropped before a blur
            // of radius 25. Otherwise the image view's visibility is left as it was.
            if (!TextUtils.isEmpty(channel.getImageUrl()) && getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                Point p = StorageUtils.getScreenSize(wm);
                com.squareup.picasso.Picasso.with(getActivity()).load(channel.getImageUrl())
                        .resize(p.x, (int)getResources().getDimension(R.dimen.channel_detail_image_height))
                        .centerCrop()
                        .placeholder(R.color.umano_gray)
                        .transform(new BlurTransformation(getActivity(), 25))
                        .into(headerImage);
                headerImage.setVisibility(View.VISIBLE);
            }
            // The profile picture is shown for any non-null URL, including an empty one.
            profileImageLayout.setVisibility(channel.getProfileImageUrl() != null ? View.VISIBLE : View.GONE);
            if (channel.getProfileImageUrl() != null) {
                com.squareup.picasso.Picasso.with(getActivity()).load(channel.getProfileImageUrl())
                        .resizeDimen(R.dimen.channel_profile_image_size, R.dimen.channel_profile_image_size)
                        .centerCrop()
                        .placeholder(R.drawable.placeholder_user_circle)
                        .transform(new CircleTransform())
                        .into(profileImage);
            }
            if (!TextUtils.isEmpty(channel.getName())) {
                headerTitle.setText(channel.getName());
            } else {
                headerTitle.setText(getResources().getString(R.string.lbl_anonymous));
            }
            // An empty username leaves whatever text the view already had.
            if (!TextUtils.isEmpty(channel.getUsername())) {
                usernameText.setText("@" + channel.getUsername());
            }
            // Counts above zero go through formatCount with 3 as its second argument, while zero
            // or a negative count shows "0"; the plural label below is chosen by the raw count.
            followersCountText.setText(channel.getSubscriberCount() > 0 ? FormatUtils.formatCount(channel.getSubscriberCount(), 3) : "0");
            followersText.setText(getResources().getQuantityString(R.plurals.lbl_subscribers, channel.getSubscriberCount(), channel.getSubscriberCount()));
            if (channel.getDescription() != null && !TextUtils.isEmpty(channel.getDescription())) {
                descriptionText.setText(channel.getDescription());
                descriptionText.setVisibility(View.VISIBLE);
                descriptionText.setOnClickListener(new ChannelDescriptionToggleListener(this));
            }
            else {
                descriptionText.setVisibility(View.GONE);
            }
            if (channel.getUrl() != null && !TextUtils.isEmpty(channel.getUrl())) {
                urlText.setVisibility(View.VISIBLE);
                urlText.setText(channel.getUrl());
                urlText.setOnTouchListener(new ColorFilterTouchListener());
                urlText.setOnClickListener(new WebsiteClickListener(this));
            } else {
                urlText.setVisibility(View.GONE);
            }
            // urlDivider needs both texts visible and topDivider needs either; for example, a
            // description with no URL shows topDivider and hides urlDivider.
            urlDivider.setVisibility(urlText.getVisibility() == View.VISIBLE && descriptionText.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
            topDivider.setVisibility(urlText.getVisibility() == View.VISIBLE || descriptionText.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
            if (followButton != null) {
                FollowClickListener followClickListener = new FollowClickListener(this);
                // Three states: the own channel gets an outlined edit-profile button with no touch
                // filter, a subscribed channel gets a filled green button with a color-filter
                // touch listener, and any other channel gets an outlined subscribe button; the two
                // follow states share one FollowClickListener built from this fragment.
                if (isOwnChannel()) {
                    followButton.setText(R.string.lbl_setting_edit_profile);
                    followButton.setTextColor(getResources().getColor(R.color.umano_green));
                    followButton.setBackgroundResource(R.drawable.button_green_inverse);
                    followButton.setOnTouchListener(null);
                    followButton.setOnClickListener(new EditProfileClickListener(this));
                }
                else if (channel.isSubscribed()) {
                    followButton.setText(R.string.lbl_subscribed);
                    followButton.setTextColor(Color.WHITE);
                    followButton.setBackgroundResource(R.drawable.button_green);
                    followButton.setOnTouchListener(new ColorFilterTouchListener());
                    followButton.setOnClickListener(followClickListener);
                } else {
                    followButton.setText(R.string.lbl_subscribe);
                    followButton.setTextColor(getResources().getColor(R.color.umano_green));
                    followButton.setBackgroundResource(R.drawable.button_green_inverse);
                    followButton.setOnTouchListener(null);
                    followButton.setOnClickListener(followClickListener);
                }
            }
        }
    }

    /**
     * True only when a current user exists and their mongo id equals the channel's user id; a
     * missing channel, activity or current user gives false.
     */
    private boolean isOwnChannel() {
        if (channel != null && getActivity() != null) {
            String channelId = channel.getUserId();
            User u = ((UmanoApplication)getActivity().getApplication()).getCurrentUser();
            return u != null && u.getMongoId().equals(channelId);
        }
        return false;
    }
}
