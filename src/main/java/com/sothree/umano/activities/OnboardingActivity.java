package com.sothree.umano.activities;

import android.os.Bundle;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.network.ApiEndpoint;
import com.sothree.umano.network.ApiLoader;
import com.sothree.umano.network.ApiRequest;
import com.sothree.umano.network.ApiResponse;
import com.sothree.umano.network.NullApiTask;
import com.sothree.umano.network.ResponseType;
import com.sothree.umano.data.Catalog;
import com.sothree.umano.data.Catalog.CatalogConfig;
import com.sothree.umano.data.Channel;
import com.sothree.umano.data.ChannelListType;
import com.sothree.umano.data.DataManager;
import com.sothree.umano.data.User;
import com.sothree.umano.login.ColorFilterTouchListener;
import com.sothree.umano.util.MixpanelTracker;
import com.sothree.umano.widgets.Toaster;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that shows the onboarding screen.
 *
 */
public final class OnboardingActivity extends BaseActivity implements
        LoaderCallbacks<ApiResponse> {

    private static final String TAG = "OnboardingActivity";

    /**
     * Saved-state key for the selected channels, restored into restoredChannels.
     */
    private static final String EXTRA_CHANNEL_LIST = "extra_channel_list";

    /**
     * Loader ids. A successful LOADER_SUBSCRIBE result starts LOADER_USER, and only a USER result
     * from that closes the screen.
     */
    private static final int LOADER_CATALOG = 1;
    private static final int LOADER_USER = 2;
    private static final int LOADER_SUBSCRIBE = 3;

    Catalog catalog;

    private Animation selectAnimation;
    private Animation deselectAnimation;

    private TextView errorView;
    private View loadingView;
    private ImageView coverImage;

    ScrollView scrollView;
    LinearLayout startListeningLayout;

    private ArrayList<ChannelHolder> channelItems;
    /**
     * Maps a catalog reference to its position in channelItems. Rebuilt on every showChannels.
     */
    private Dictionary<String, Integer> channelIndex;
    /**
     * Number of selected holders. Going from 0 to 1 slides the start bar in; going back to 0
     * slides it out.
     */
    private int selectedCount;

    /**
     * Used as a divisor when laying out rows, so the resource must be positive. A zero value
     * throws ArithmeticException.
     */
    private int channelsPerRow;

    private Button startButton;

    DataManager dataManager;
    /**
     * When present, this selection replaces the subscription and gender defaults while rebuilding
     * the list.
     */
    private ArrayList<Channel> restoredChannels;

    /**
     * True only between a resume with a valid, unfinished user and the next onPause.
     */
    protected boolean onboardingActive = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.activity_open_pullup, R.anim.activity_close_scale);

        setContentView(R.layout.activity_onboarding);

        UmanoApplication app = (UmanoApplication) getApplication();

        // Nothing to show without a cached user; close the activity right away
        // if the warm welcome was already completed
        User user = app.getCurrentUser();
        // Without a user, the screen is left inflated but not built.
        if (user == null) {
            return;
        } else if (user.isWarmWelcomeCompleted()) {
            // Onboarding already done: report success and close without showing anything.
            setResult(RESULT_OK);
            finish();
            return;
        }

        dataManager = DataManager.getInstance(app);

        TextView title = (TextView) findViewById(R.id.txt_header_title);
        title.setTypeface(app.getTypeface("Light"));
        title.setVisibility(View.GONE);
        
        ImageView logo = (ImageView) findViewById(R.id.img_logo);
        logo.setVisibility(View.GONE);

        TextView letsgoText = (TextView) findViewById(R.id.txt_getstarted);
        letsgoText.setTypeface(app.getTypeface("Light"));

        // Load the cover image, then show the header views
        coverImage = (ImageView) findViewById(R.id.img_cover);
        // The title and logo hidden just above are handed to this load callback.
        Picasso.with(this).load(R.drawable.cover).into(coverImage, new ShowViewsCallback(this, title, logo));

        loadingView = findViewById(R.id.layout_loading);

        errorView = (TextView) findViewById(R.id.error_view);
        errorView.setTypeface(app.getTypeface("Light"));
        errorView.setOnClickListener(new OnboardingRetryClickListener(this));

        // Find the views
        scrollView = (ScrollView) findViewById(R.id.layout_onboarding);
        startListeningLayout = (LinearLayout) findViewById(R.id.layout_start_listening);

        channelsPerRow = getResources().getInteger(R.integer.channels_per_row);

        startButton = (Button) findViewById(R.id.start_button);
        startButton.setOnTouchListener(new ColorFilterTouchListener());
        startButton.setOnClickListener(new StartListeningClickListener(this));

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(EXTRA_CHANNEL_LIST)) {
                // May be null even when the key exists, because onSaveInstanceState stores null
                // before the list is built.
                restoredChannels = savedInstanceState.getParcelableArrayList(EXTRA_CHANNEL_LIST);
            }
        }

        // Track the screen render unless restored from a configuration change
        if (!restoredFromConfigChange) {
            // Counted once per real launch, not on recreation after a configuration change.
            MixpanelTracker.getInstance(this).track("onboarding.render");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (coverImage != null) {
            Picasso.with(this).cancelRequest(coverImage);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        UmanoApplication app = (UmanoApplication) getApplication();
        User user = app.getCurrentUser();

        // Make sure we are in a valid state
        if (user == null) {
            return;
        } else if (user.isWarmWelcomeCompleted()) {
            setResult(RESULT_OK);
            finish();
            return;
        } else {
            // Checked again on every resume, not only in onCreate.
            onboardingActive = true;

            CatalogConfig config = new CatalogConfig(ChannelListType.ONBOARDING, getResources());

            // Load the catalog from the cache
            catalog = (dataManager != null) ? dataManager.getCatalogForConfig(config) : null;

            // If we lack the cached catalog, it is time to ask the api server for a new list
            if (catalog == null & dataManager != null) {
                // The cached catalog is missing, so it is loaded in the background. Otherwise
                // showChannels draws what is cached.
                dataManager.loadCatalogAsync(config, new CatalogLoadCallback(this, config));
            } else {
                // With no data manager the catalog stays null, and showChannels returns without drawing.
                showChannels();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores null before the first build, which restores as no selection.
        outState.putParcelableArrayList(EXTRA_CHANNEL_LIST, getSelectedChannels());
    }

    /**
     * Check if the catalog is expired, present the items onscreen.
     */
    final void showChannels() {
        // Check if the current user is valid
        UmanoApplication app = (UmanoApplication) getApplication();
        User user = app.getCurrentUser();

        // Make sure we have all the information we need
        if (catalog == null || app.getDefaults() == null || user == null) {
            // Needs a catalog, app defaults and a user; otherwise nothing is drawn.
            return;
        }

        // An expired catalog shows the loading view and is fetched again. The result calls showChannels
        // once more.
        if (catalog.isExpired()) {
            loadingView.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);
            // restartLoader forces a new request even if an earlier catalog loader still exists.
            getSupportLoaderManager().restartLoader(LOADER_CATALOG, null, this);
        } else {
            loadingView.setVisibility(View.GONE);
            errorView.setVisibility(View.GONE);

            // Initialize the animations
            selectAnimation = AnimationUtils.loadAnimation(this, R.anim.scale_in);
            // One instance of each animation is shared by all items, so a toggle cancels both
            // before starting one.
            deselectAnimation = AnimationUtils.loadAnimation(this, R.anim.fadeout_fast);

            // Initialize the various parts of the activity
            channelItems = new ArrayList<ChannelHolder>(catalog.size());
            channelIndex = new Hashtable<String, Integer>();
            // Selection is rebuilt from scratch. The count is restored by the setChannelSelected
            // calls below.
            selectedCount = 0;

            // Reset the channel item layout
            int itemHeight = (int) getResources().getDimension(R.dimen.onboarding_channel_height);
            LinearLayout.LayoutParams rowParams, itemParams;
            // Rows have a fixed height. Items use width 0 with weight 1, so they split a row
            // equally.
            rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight);
            itemParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            itemParams.weight = 1;
            itemParams.gravity = Gravity.CENTER;
            int padding = (int) getResources().getDimension(R.dimen.standard_margin);
            // Right and bottom margins only.
            itemParams.setMargins(0, 0, padding, padding);

            LinearLayout layout = (LinearLayout) findViewById(R.id.layout_channels);
            // Cleared because showChannels runs again after each resume and each catalog reload.
            layout.removeAllViews();

            // Rebuild the views for the channel listing
            int channelIndex = 0, channelCount = 0;
            // The local channelIndex shadows the map field and moves with channelCount. With 3 per
            // row, new rows start at items 0, 3 and 6.
            LinearLayout rowLayout = null;
            LayoutInflater inflater = getLayoutInflater();
            for (String ref : catalog) {
                // Insert a new row layout when we need it
                if (channelIndex % channelsPerRow == 0) {
                    rowLayout = new LinearLayout(this);
                    rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                    rowLayout.setLayoutParams(rowParams);
                    layout.addView(rowLayout);
                }

                // Add a new holder to the list
                final ChannelHolder holder = new ChannelHolder(this);
                channelItems.add(holder);

                // Create a channel for the reference and connect it to the views
                holder.channel = dataManager.getChannel(ref);
                // Writes the map field, not the local counter.
                this.channelIndex.put(ref, channelCount);

                // Inflate a new layout for the item
                RelativeLayout item = (RelativeLayout) inflater.inflate(R.layout.include_channel_onboarding, null);
                item.setLayoutParams(itemParams);
                item.setSelected(true);

                // Locate the views needed
                holder.iconView = (ImageView) item.findViewById(R.id.image);
                Picasso.with(this).load(holder.channel.getSizedImageUrl()).into(holder.iconView);

                // The listener gets the position, which indexes channelItems.
                holder.iconView.setOnClickListener(new ChannelClickListener(this, channelCount));

                TextView nameView = (TextView) item.findViewById(R.id.txt_label_name);
                nameView.setText(holder.channel.getName());
                holder.overlayView = (ImageView) item.findViewById(R.id.checkbox);

                // Precedence: a restored selection first, then channels already subscribed, then
                // every channel when the gender is negative.
                if (restoredChannels != null) {
                    // The user had previously selected channels, restore them
                    if (restoredChannels.contains(holder.channel)) {
                        // No animation while building the list.
                        setChannelSelected(channelCount, false);
                    }
                } else if (holder.channel.isSubscribed()) {
                    // Channels already subscribed start selected
                    setChannelSelected(channelCount, false);
                } else if (user != null && user.getGender() < 0) {
                    // With an unknown gender every channel starts selected
                    setChannelSelected(channelCount, false);
                }

                // And add it to the layout
                rowLayout.addView(item);

                channelIndex++;
                channelCount++;
            }

            // Pads the last row with empty views so items keep the same width. With 7 channels and
            // 3 per row, 7 % 3 = 1, so 2 blanks are added. An empty catalog adds no row and no
            // padding.
            if (rowLayout != null && channelItems.size() % channelsPerRow != 0) {
                // Add spaces where the channel items aren't present
                for (int i = 0; i < channelsPerRow - (channelItems.size() % channelsPerRow); i++) {
                    View item = new View(this);
                    item.setLayoutParams(itemParams);
                    rowLayout.addView(item);
                }
            }
        }
    }

    /**
     * Toggle a channel between the checked and unchecked state.
     * 
     * @param position The position of the channel.
     * @param animate Animate rather then show the channel.
     */
    void setChannelSelected(int position, boolean animate) {
        // Toggle the channel between selected and unselected
        ChannelHolder holder = channelItems.get(position);
        if (holder == null) {
            return;
        }

        // Toggles both the holder and the channel's subscribed flag. The bulk subscribe request
        // later reads that flag.
        if (!holder.selected) {
            selectedCount++;
            holder.selected = true;
            holder.channel.setSubscribed(true);
            if (animate) {
                holder.overlayView.clearAnimation();

                if (selectAnimation != null) {
                    selectAnimation.cancel();
                }
                if (deselectAnimation != null) {
                    deselectAnimation.cancel();
                }

                // Set the new animation to end with the overlay shown
                selectAnimation.setAnimationListener(new ChannelAnimListener(this, holder));

                // Animate the overlay showing
                holder.overlayView.startAnimation(selectAnimation);
            } else {
                holder.overlayView.setVisibility(View.VISIBLE);
            }

            // The first selection slides the start bar up from one full height below into place.
            if (selectedCount == 1) {
                Animation layoutAnimation = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
                layoutAnimation
                        .setInterpolator(this, R.interpolator.decelerate_cubic);
                layoutAnimation.setDuration(getResources().getInteger(
                        android.R.integer.config_shortAnimTime));
                layoutAnimation.setAnimationListener(new LayoutAnimListener(this));
                startListeningLayout.startAnimation(layoutAnimation);
            }
        } else {
            selectedCount--;
            holder.selected = false;
            holder.channel.setSubscribed(false);
            if (animate) {
                holder.overlayView.clearAnimation();

                if (selectAnimation != null) {
                    selectAnimation.cancel();
                }
                if (deselectAnimation != null) {
                    deselectAnimation.cancel();
                }

                // Set the new animation to end with the overlay hidden
                deselectAnimation.setAnimationListener(new DeselectAnimationListener(this, holder));

                // Animate the overlay disappearing
                holder.overlayView.startAnimation(deselectAnimation);
            } else {
                holder.overlayView.setVisibility(View.GONE);
            }

            // The last deselection slides the start bar down by its own height.
            if (selectedCount == 0) {
                Animation layoutAnimation = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
                layoutAnimation
                        .setInterpolator(this, R.interpolator.accelerate_cubic);
                layoutAnimation.setDuration(getResources().getInteger(
                        android.R.integer.config_shortAnimTime));
                layoutAnimation.setAnimationListener(new HideAnimListener(this));
                startListeningLayout.startAnimation(layoutAnimation);
            }
        }
    }

    /**
     * Build an ArrayList of selected channels.
     * 
     * @return An ArrayList of selected Channel objects.
     */
    private ArrayList<Channel> getSelectedChannels() {
        // Null before the list is first built; empty when nothing is selected.
        ArrayList<Channel> channels = null;
        if (channelItems == null) {
            return null;
        }

        channels = new ArrayList<Channel>();
        for (ChannelHolder holder : channelItems) {
            if (holder.selected) {
                channels.add(holder.channel);
            }
        }
        return channels;
    }

    /**
     * Build an ArrayList of all the listed channels.
     * 
     * @return An ArrayList of all Channel objects.
     */
    final ArrayList<Channel> getAllChannels() {
        // Includes unselected channels, each carrying its current subscribed flag.
        ArrayList<Channel> channels = null;
        if (channelItems == null) {
            return null;
        }

        channels = new ArrayList<Channel>();
        for (ChannelHolder holder : channelItems) {
            channels.add(holder.channel);
        }
        return channels;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Loaders are destroyed below, and handleLoadResult also drops any result that arrives
        // while not resumed.
        onboardingActive = false;
        overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_pulldown);

        // Always attempt to remove all the loaders on pause
        getSupportLoaderManager().destroyLoader(LOADER_SUBSCRIBE);
        getSupportLoaderManager().destroyLoader(LOADER_USER);
        getSupportLoaderManager().destroyLoader(LOADER_CATALOG);
    }

    @Override
    public Loader<ApiResponse> onCreateLoader(int id, Bundle args) {
        UmanoApplication app = (UmanoApplication) getApplication();
        User user = app.getCurrentUser();

        // Return a dummy task if the user is missing
        if (user == null) {
            // Without a user, every loader id gets a NullApiTask.
            return new NullApiTask(this);
        }

        ApiLoader loader = null;
        switch (id) {
            case LOADER_CATALOG:
                // Create the request
                List<NameValuePair> params = new LinkedList<NameValuePair>();
                // A gender of 0 sends no parameter. Any other value, including a negative one, is
                // sent as a decimal string.
                if (user.getGender() != 0) {
                    params.add(new BasicNameValuePair("gender", "" + user.getGender()));
                }
                loader = new ApiLoader(this, new ApiRequest(
                        ApiEndpoint.CHANNELS_ONBOARDING, null, params));
                break;
            case LOADER_USER:
                // Create the parameters
                params = new LinkedList<NameValuePair>();
                // Both flags are set to "1" in the same request.
                params.add(new BasicNameValuePair("warm_welcome_completed", "1"));

                // Item for personalization wizard
                params.add(new BasicNameValuePair("personalization_configured", "1"));

                loader = new ApiLoader(this, new ApiRequest(ApiEndpoint.USER_UPDATE,
                        user.getMongoId(), params));
                break;
            case LOADER_SUBSCRIBE:
                // Requires args holding EXTRA_CHANNEL_LIST.
                ArrayList<Channel> channels = args.getParcelableArrayList(EXTRA_CHANNEL_LIST);
                JSONArray array = new JSONArray();

                for (Channel channel : channels) {
                    try {
                        JSONObject object = new JSONObject();
                        object.put("_id", channel.getId());
                        // The action follows each channel's flag, so unselected channels in the
                        // list are unsubscribed. Example body: [{"_id":"a","action":"subscribe"}].
                        object.put("action", channel.isSubscribed() ? "subscribe" : "unsubscribe");
                        array.put(object);
                    } catch (JSONException e) {
                        // A channel that fails to serialize is left out; the rest are still sent.
                        e.printStackTrace();
                    }
                }

                // No form parameters; the JSON array is the whole body.
                ApiRequest request = new ApiRequest(ApiEndpoint.USER_BULK_SUBSCRIBE,
                        user.getMongoId(), null);
                request.setBody(array.toString());

                loader = new ApiLoader(this, request);
                break;
            default:
                // Return a dummy loader if the id is wrong
                loader = new NullApiTask(this);
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<ApiResponse> loader, ApiResponse response) {
        handleLoadResult(loader, response);
    }

    @Override
    public void onLoaderReset(Loader<ApiResponse> loader) {

    }

    public void handleLoadResult(Loader<ApiResponse> loader, ApiResponse response) {
        // Results are dropped unless the activity is resumed.
        if (loader == null || !isResumed()) {
            return;
        }

        // Destroy the loader
        getSupportLoaderManager().destroyLoader(loader.getId());

        // Verify into the response is valid
        if ((response == null || response.getType() == ResponseType.ERROR)) {
            MixpanelTracker.getInstance(this).track("onboarding.fail");
            // A visible loading view means the catalog load failed, so the error view replaces it.
            // Any other failure gets a toast.
            if (loadingView.getVisibility() == View.VISIBLE) {
                loadingView.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
                return;
            } else {
                scheduleLoadingDismiss();
                if (response != null) {
                    Log.d(TAG, response.getError());
                }
                Toaster.makeText(this, getString(R.string.error_server_error), Toast.LENGTH_SHORT)
                        .show();
                return;
            }
        }

        UmanoApplication app = (UmanoApplication) getApplication();

        switch (loader.getId()) {
            case LOADER_CATALOG:
                // Other response types leave the catalog and screen unchanged.
                if (response.getType() == ResponseType.CHANNELS) {
                    // Create the new channel list from the response
                    catalog.clear();
                    // The catalog object is refilled in place, and its name field stores the next
                    // cursor.
                    catalog.addAll(response.getChannelNames());
                    catalog.setTimestamp(System.currentTimeMillis());
                    catalog.setName(response.getNextCursor());

                    // Put the catalog including all the channels to the datastore
                    dataManager.putCatalog(catalog, response.getChannels());

                    // Set the new list of channels and descriptions
                    showChannels();
                }
                break;
            case LOADER_USER:
                if (response.getType() == ResponseType.USER) {
                    // Track the finished onboarding with the number of selected channels
                    MixpanelTracker.getInstance(this).track("onboarding.finish", "count",
                            "" + selectedCount);

                    // Store the user and close
                    scheduleLoadingDismiss();
                    app.setCurrentUser(response.getUser());
                    setResult(RESULT_OK);
                    finish();
                }
                break;
            // The subscribe response body is not read. Success only moves on to the user update.
            case LOADER_SUBSCRIBE:
                // Update the user with the update
                getSupportLoaderManager().restartLoader(LOADER_USER, null, this);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
