/*
 * Shows the current user's notification list under a header that holds account info or a sign-up
 * prompt, invite and connect buttons, and premium and submit cards. Data arrives two ways. After
 * the view's first global layout, the data manager loads the stored list and calls back through
 * NotificationsLoadCallback. Network requests run as numbered loaders whose results pass through
 * onLoadFinished into handleLoadResult. refresh is the central redraw: it pushes the list into the
 * adapter, updates the unread badge, the header and the user info, and may start a reload. The
 * fragment listens for list changes between onResume and onPause, and onPause destroys all its
 * loaders.
 */
package com.sothree.umano.fragments;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sothree.umano.AppEnvironment;
import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.adapter.NotificationsAdapter;
import com.sothree.umano.data.AccountInfo;
import com.sothree.umano.data.ChangeListener;
import com.sothree.umano.data.DataManager;
import com.sothree.umano.data.NotificationList;
import com.sothree.umano.data.User;
import com.sothree.umano.dialog.ReferralCodeDialog;
import com.sothree.umano.login.ColorFilterTouchListener;
import com.sothree.umano.network.ApiEndpoint;
import com.sothree.umano.network.ApiLoader;
import com.sothree.umano.network.ApiRequest;
import com.sothree.umano.network.ApiResponse;
import com.sothree.umano.network.NullApiTask;
import com.sothree.umano.network.ResponseType;
import com.sothree.umano.graphics.CircleTransform;
import com.sothree.umano.util.MixpanelTracker;
import com.sothree.umano.util.EmailFeedback;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class NotificationsFragment extends ActivityAwareFragment implements
        LoaderManager.LoaderCallbacks, Toolbar.OnMenuItemClickListener, ViewTreeObserver.OnGlobalLayoutListener,
        ChangeListener, Refreshable, Resettable {

    private final static String TAG = NotificationsFragment.class.getSimpleName();

    /**
     * Loader ids. Each one is a switch key in both onCreateLoader and handleLoadResult, and
     * onPause destroys all four.
     */
    public final static int LOADER_NOTIFICATIONS_LOAD = 1;
    public final static int LOADER_NOTIFICATIONS_USER_LOAD = 2;
    public final static int LOADER_NOTIFICATIONS_CLEAR = 3;
    public final static int LOADER_NOTIFICATIONS_REDEEM_CODE = 4;

    /**
     * Both views are added to the toolbar and start GONE. Once a current user exists,
     * updateAccountHeader shows exactly one of them.
     */
    private View signupView;
    private View accountInfoView;

    DataManager dataManager;
    /**
     * The list the adapter shows. It stays null until NotificationsLoadCallback or a successful
     * load-loader result sets it, and the fragment registers itself as the list's change listener.
     */
    NotificationList notifications;

    private SwipeRefreshLayout refreshLayout;
    private ListView listView;
    private MenuItem logoutMenuItem;
    private Toolbar toolbar;
    private Button connectFacebookButton;
    private Button inviteFriendsButton;
    private View headerView;
    private TextView notificationsHeaderText;
    private TextView userNameText;
    private ImageView avatarImage;
    private TextView premiumCardText;
    private TextView submitCardText;
    private TextView emptyBody;
    private View headerButtonsView;
    private View emptyLayout;
    /**
     * Its visibility doubles as the record of whether it is attached as a list footer: VISIBLE
     * means added, INVISIBLE means removed (see setFooterViewVisible).
     */
    private View loadingFooter;

    NotificationsAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched once here. onGlobalLayout and the load handlers depend on it later.
        this.dataManager = DataManager.getInstance((UmanoApplication) getActivity().getApplication());
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Logged each time the fragment becomes visible to the user, not only on the first time.
        if (isVisibleToUser) {
            MixpanelTracker.getInstance(getActivity()).track("nav.android.profile");
        }
    }

    @Override
    public void onGlobalLayout() {
        if (AppEnvironment.isDevModeEnabled()) Log.d(TAG, "onGlobalLayout - Layout has been drawn.");
        // Removing the listener makes the load below run once per created view instead of on every
        // layout pass.
        if (getView() != null && getView().getViewTreeObserver() != null) {
            getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
        // The callback swaps in the stored list once it is ready, then posts a refresh to the UI
        // thread.
        dataManager.loadNotifications(new NotificationsLoadCallback(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        UmanoApplication app = ((UmanoApplication) getActivity().getApplication());
        View v = inflater.inflate(R.layout.fragment_notifications, container, false);

        // Registering for global layout defers the first notifications load until this view has
        // been laid out.
        v.getViewTreeObserver().addOnGlobalLayoutListener(this);

        listView = (ListView) v.findViewById(android.R.id.list);
        listView.setVisibility(View.VISIBLE);
        listView.setSelectionAfterHeaderView();

        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.refresh_layout);

        // The footer starts INVISIBLE, so setFooterViewVisible(true) passes its already-visible
        // guard, marks it VISIBLE and adds it. The list therefore opens with the loading row
        // showing.
        loadingFooter = inflater.inflate(R.layout.include_list_item_loading, null);
        loadingFooter.setVisibility(View.INVISIBLE);
        setFooterViewVisible(true, loadingFooter);

        headerView = inflater.inflate(R.layout.include_header_notifications, null);

        toolbar = (Toolbar) headerView.findViewById(R.id.account_toolbar);
        toolbar.inflateMenu(R.menu.fragment_notifications);
        toolbar.setOnMenuItemClickListener(this);
        Menu menu = toolbar.getMenu();
        logoutMenuItem = menu.findItem(R.id.menu_logout);

        // Inflated with the toolbar as parent so it gets the right layout params, but not
        // attached; addView attaches it explicitly.
        accountInfoView = inflater.inflate(R.layout.include_header_account_info, toolbar, false);
        accountInfoView.setVisibility(View.GONE);
        toolbar.addView(accountInfoView);
        accountInfoView.setOnClickListener(new AccountInfoClickListener(this));

        signupView = inflater.inflate(R.layout.include_header_signup, toolbar, false);
        signupView.setVisibility(View.GONE);
        toolbar.addView(signupView);
        signupView.setOnClickListener(new SignupClickListener(this));

        Button btnSignup = (Button) signupView.findViewById(R.id.signup_button);
        btnSignup.setTypeface(app.getTypeface("Light"));
        btnSignup.setOnTouchListener(new ColorFilterTouchListener());
        btnSignup.setOnClickListener(new SignupButtonClickListener(this));

        // Each of these optional text lookups is null-checked, so a missing id only skips that
        // view's typeface.
        TextView txtOnlineSignupHeader = (TextView) signupView.findViewById(R.id.signup_header);
        if (txtOnlineSignupHeader != null) txtOnlineSignupHeader.setTypeface(app.getTypeface("Light"));

        TextView txtOnlineSignupBullet1 = (TextView) signupView.findViewById(R.id.signup_text_bullet1);
        if (txtOnlineSignupBullet1 != null) txtOnlineSignupBullet1.setTypeface(app.getTypeface("Light"));

        TextView txtOnlineSignupBullet2 = (TextView) signupView.findViewById(R.id.signup_text_bullet2);
        if (txtOnlineSignupBullet2 != null) txtOnlineSignupBullet2.setTypeface(app.getTypeface("Light"));

        TextView txtOnlineSignupBullet3 = (TextView) signupView.findViewById(R.id.signup_text_bullet3);
        if (txtOnlineSignupBullet3 != null) txtOnlineSignupBullet3.setTypeface(app.getTypeface("Light"));

        TextView txtOnlineSignupBullet4 = (TextView) signupView.findViewById(R.id.signup_text_bullet4);
        if (txtOnlineSignupBullet4 != null) txtOnlineSignupBullet4.setTypeface(app.getTypeface("Light"));

        notificationsHeaderText = (TextView) headerView.findViewById(R.id.notifications_header);
        notificationsHeaderText.setTypeface(app.getTypeface("Light"));

        emptyLayout = headerView.findViewById(R.id.empty_notifications_layout);

        TextView emptyHeader = (TextView) headerView.findViewById(R.id.empty_notifications_header);
        emptyHeader.setTypeface(app.getTypeface("Regular"));

        emptyBody = (TextView) headerView.findViewById(R.id.empty_notifications_body);
        emptyBody.setTypeface(app.getTypeface("Light"));

        connectFacebookButton = (Button) headerView.findViewById(R.id.btn_connect_facebook);
        connectFacebookButton.setTypeface(app.getDefaultTypeface());
        connectFacebookButton.setOnTouchListener(new ColorFilterTouchListener());
        connectFacebookButton.setOnClickListener(new FacebookConnectClickListener(this));

        inviteFriendsButton = (Button) headerView.findViewById(R.id.btn_invite_friends);
        inviteFriendsButton.setTypeface(app.getDefaultTypeface());
        inviteFriendsButton.setOnTouchListener(new ColorFilterTouchListener());
        inviteFriendsButton.setOnClickListener(new InviteFriendsClickListener(this, app));

        userNameText = (TextView) headerView.findViewById(R.id.txt_user_name);
        userNameText.setTypeface(app.getTypeface("Light"));

        headerButtonsView = headerView.findViewById(R.id.header_buttons);

        View premiumCard = headerView.findViewById(R.id.premium_card);
        premiumCard.setOnClickListener(new PremiumCardClickListener(this));

        premiumCardText = (TextView) headerView.findViewById(R.id.txt_premium_card);
        premiumCardText.setTypeface(app.getTypeface("Light"));

        View submitCard = headerView.findViewById(R.id.submit_card);
        submitCard.setOnClickListener(new SubmitCardClickListener(this));

        submitCardText = (TextView) headerView.findViewById(R.id.txt_submit_card);
        submitCardText.setTypeface(app.getTypeface("Light"));

        avatarImage = (ImageView) headerView.findViewById(R.id.image);

        // Added as a non-selectable header before setAdapter, an order older ListView versions
        // require for header and footer views.
        listView.addHeaderView(headerView, null, false);

        adapter = new  NotificationsAdapter(getActivity());
        // The adapter gets the host activity as its browse view, or null without a live reference.
        // onPause clears this and onResume restores it.
        adapter.setBrowseView(activityRef != null ? activityRef.get() : null);
        listView.setAdapter(adapter);

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Undoes what onResume set up, so neither the adapter, the activity nor the list keeps
        // calling into a paused fragment.
        if (adapter != null) adapter.setBrowseView(null);
        if (activityRef != null && activityRef.get() != null) activityRef.get().removeRefreshLayout(refreshLayout);
        if (notifications != null) notifications.removeListener(this);

        // Destroying every loader means a request still in flight delivers no result after pause.
        // A later refresh restarts whatever is needed.
        getLoaderManager().destroyLoader(LOADER_NOTIFICATIONS_LOAD);
        getLoaderManager().destroyLoader(LOADER_NOTIFICATIONS_USER_LOAD);
        getLoaderManager().destroyLoader(LOADER_NOTIFICATIONS_CLEAR);
        getLoaderManager().destroyLoader(LOADER_NOTIFICATIONS_REDEEM_CODE);

        // Removes the loading footer if it is showing. Setting GONE leaves it not VISIBLE, so a
        // later setFooterViewVisible(true) adds it again.
        if (listView.getFooterViewsCount() > 0 && loadingFooter.getVisibility() == View.VISIBLE) {
            listView.removeFooterView(loadingFooter);
            loadingFooter.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (adapter != null) adapter.setBrowseView(activityRef != null ? activityRef.get() : null);
        if (activityRef != null && activityRef.get() != null) activityRef.get().addRefreshLayout(refreshLayout);
        if (notifications != null) notifications.addListener(this);

        // Logout is offered only to users with an email.
        if (logoutMenuItem != null) {
            User user = ((UmanoApplication) getActivity().getApplication()).getCurrentUser();
            boolean hasEmail = user != null && user.hasEmail();
            logoutMenuItem.setVisible(hasEmail);
        }

        // A reload is requested only for an existing list without a timestamp. With no list yet,
        // refresh takes its early path and just shows loading.
        refresh(notifications == null || notifications.hasTimestamp() ? false : true);
    }

    /**
     * Switches the header between the sign-up prompt and the account view, and does nothing before
     * the list view exists or without a current user. With an email, the empty-state block
     * replaces the heading only when the list is empty and has a timestamp, so an empty list that
     * was never fetched still shows the heading. Non-premium users see the free-offer premium
     * label and premium users see the manage label. If there is no list yet, the heading, empty
     * state and premium label are left as they were. Without an email, the heading, empty state
     * and header buttons are hidden.
     */
    final void updateAccountHeader() {
        UmanoApplication app = ((UmanoApplication) getActivity().getApplication());
        if (listView == null || app.getCurrentUser() == null) return;

        boolean hasEmail = app.getCurrentUser().hasEmail();

        if (hasEmail) {
            signupView.setVisibility(View.GONE);
            accountInfoView.setVisibility(View.VISIBLE);
            headerButtonsView.setVisibility(View.VISIBLE);

            if (notifications != null) {
                if (notifications.isEmpty() && notifications.hasTimestamp()) {
                    notificationsHeaderText.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.VISIBLE);
                } else {
                    notificationsHeaderText.setVisibility(View.VISIBLE);
                    emptyLayout.setVisibility(View.GONE);
                }
                if (!app.getCurrentUser().isPremium()) premiumCardText.setText(R.string.lbl_premium_get_for_free);
                else if (!app.getCurrentUser().isPremium()) premiumCardText.setText(R.string.lbl_buy_premium);
                else premiumCardText.setText(R.string.lbl_manage_premium);
            }
        } else if (!hasEmail) {
            signupView.setVisibility(View.VISIBLE);
            accountInfoView.setVisibility(View.GONE);

            notificationsHeaderText.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.GONE);
            headerButtonsView.setVisibility(View.GONE);
        }
    }

    /**
     * Central redraw. With no activity, adapter or list, it only shows loading, as before the
     * first load arrives. It reloads the user profile when the user needs a refresh or the stored
     * app version differs from the running one, then pushes the unread count and the list. When
     * reload is true and the device is online, it starts the notifications loader; otherwise it
     * ends the loading state, except offline with a null activity reference.
     */
    @Override
    public void refresh(Boolean reload) {
        if (getActivity() == null || adapter == null || notifications == null) {
            updateLoadingState(true);
            return;
        }
        UmanoApplication app = ((UmanoApplication) getActivity().getApplication());
        User user = app.getCurrentUser();
        // Without a current user, the screen is left as it is, including any loading indicator
        // already showing.
        if (user == null) return;

        // Restarting the loader always issues a fresh profile request; its result updates the
        // current user and the user info.
        if (user.needsRefresh() || !app.getLastVersion().equals(UmanoApplication.getAppVersion())) {
            getLoaderManager().restartLoader(LOADER_NOTIFICATIONS_USER_LOAD, null, this);
        }

        // A user with an id gets the invite button and the invite empty-state text. A user without
        // one gets the connect button and the matching text.
        inviteFriendsButton.setVisibility(user.hasUserId() ? View.VISIBLE : View.GONE);
        connectFacebookButton.setVisibility(user.hasUserId() ? View.GONE : View.VISIBLE);
        emptyBody.setText(user.hasUserId() ? getString(R.string.lbl_notifications_empty_invite_body) : getString(R.string.lbl_notifications_empty_facebook_body));

        if (activityRef != null && activityRef.get() != null) activityRef.get().updateNotificationCount(notifications != null ? notifications.getUnreadCount() : 0);
        adapter.setNotifications(notifications);

        // reload is a Boolean, so null is treated as false.
        if (reload != null && reload) {
            if (app.isOnline()) {
                updateLoadingState(true);
                getLoaderManager().restartLoader(LOADER_NOTIFICATIONS_LOAD, new Bundle(), this);
            } else if (activityRef != null) {
                updateLoadingState(false);
            }
        } else {
            updateLoadingState(false);
        }

        updateUserInfo();
        updateAccountHeader();
    }

    /**
     * The name is shown in bold above a pluralized listen count. The count is passed both as the
     * quantity and as the format argument, so a value of 5 picks the plural form for 5 and fills
     * in 5.
     */
    private void updateUserInfo() {
        User user = ((UmanoApplication)getActivity().getApplication()).getCurrentUser();
        if (user != null) {
            int listens = user.getListens();
            userNameText.setText(Html.fromHtml("<b>" + user.getName() + "</b><br/>" + getResources().getQuantityString(R.plurals.lbl_listens_count, listens, listens)));
            // Loads the user's avatar cropped to a circle
            com.squareup.picasso.Picasso.with(getActivity()).load(user.getImageUrl()).transform(new CircleTransform()).into(avatarImage);
        }
    }

    /**
     * When the list already has items or a timestamp, loading is signalled through the activity's
     * startRefreshing instead of the list footer. Ending a load hides the footer and calls onRefresh.
     */
    void updateLoadingState(boolean isLoading) {
        // Example: on a first load, with an empty list and no timestamp, the footer row appears; a
        // list with items uses the activity's indicator instead. Ending a load always removes the
        // footer and calls the activity's stopRefreshing.
        if (isLoading) {
            if (notifications != null && (!notifications.isEmpty() || notifications.hasTimestamp())) {
                if (activityRef != null && activityRef.get() != null) activityRef.get().startRefreshing();
            } else {
                setFooterViewVisible(true, loadingFooter);
            }
        } else {
            setFooterViewVisible(false, loadingFooter);
            if (activityRef != null && activityRef.get() != null) activityRef.get().stopRefreshing();
        }
    }

    /**
     * Adds or removes the footer, using its visibility to prevent double adds or removals. Showing
     * is skipped when the footer is already VISIBLE. Hiding is skipped when it is INVISIBLE, when
     * the list has no footers, or before an adapter is set. Both the view and the list view must
     * be non-null, and the adapter is notified after any change.
     */
    protected void setFooterViewVisible(boolean visible, View view) {
        if (view != null && listView != null) {
            if (visible) {
                if (view.getVisibility() == View.VISIBLE) return;
                view.setVisibility(View.VISIBLE);
                listView.addFooterView(view, null, false);
            } else {
                if (view.getVisibility() == View.INVISIBLE || listView.getFooterViewsCount() == 0 || listView.getAdapter() == null) return;
                view.setVisibility(View.INVISIBLE);
                listView.removeFooterView(view);
            }
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns true for every item it handles, including logout for a user without an email, which
     * opens sign-up instead. Unknown ids return false so the event can pass on.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_settings:
                if (activityRef != null && activityRef.get() != null) activityRef.get().showSettings();
                break;

            case R.id.menu_item_invite:
                if (activityRef != null && activityRef.get() != null) {
                    MixpanelTracker.getInstance(getActivity()).track("nav.invite");
                    MixpanelTracker.getInstance(getActivity()).track("invite.success", "from", "profile");
                    User user = ((UmanoApplication)getActivity().getApplication()).getCurrentUser();
                    // Eligible means not premium, or premium with an end date.
                    boolean eligible = user != null && (!user.isPremium() || user.getPremiumUntil() != null);
                    activityRef.get().inviteFriends(eligible);
                }
                break;

            case R.id.menu_referral_code:
                MixpanelTracker.getInstance(getActivity()).track("nav.promo_code");
                // When a code is entered, the dialog's callback restarts the redeem loader with
                // that code.
                ReferralCodeDialog dialog = new ReferralCodeDialog(getActivity(), null, new PromoCodeCallback(this));
                dialog.show();
                break;

            case R.id.menu_send_feedback:
                MixpanelTracker.getInstance(getActivity()).track("nav.feedback");
                EmailFeedback.sendFeedbackEmail(getActivity());
                break;

            case R.id.menu_logout:
                if (activityRef != null && activityRef.get() != null) {
                    User user = ((UmanoApplication)getActivity().getApplication()).getCurrentUser();
                    boolean isLoggedIn = user != null && user.hasEmail();

                    // Users without an email have nothing to log out of, so they are sent to
                    // sign-up with source "more".
                    if (!isLoggedIn) {
                        activityRef.get().showSignUp("more");
                        return true;
                    }
                    MixpanelTracker.getInstance(getActivity()).track("nav.logout");
                    activityRef.get().logOut();
                }
                break;

            default:
                return false;
        }

        return true;
    }

    /**
     * Cancels all of the app's shown system notifications. When the device is online and the list
     * has unread items, it zeroes the activity's badge at once and asks the server to clear them.
     * If that request fails, handleLoadResult puts the old count back.
     */
    public void clearNotifications() {
        if (getActivity() != null) {
            NotificationManager manager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancelAll();

            if (((UmanoApplication) getActivity().getApplication()).isOnline() && notifications != null && notifications.getUnreadCount() > 0) {
                if (activityRef != null && activityRef.get() != null) activityRef.get().updateNotificationCount(0);
                getLoaderManager().restartLoader(LOADER_NOTIFICATIONS_CLEAR, new Bundle(), this);
            }
        }
    }

    @Override
    public void reset() {
        // Scrolls the list back to the first row.
        if (listView != null) listView.setSelection(0);
    }

    @Override
    public void onChanged() {
        // The redraw is posted with runOnUiThread, so views are touched on the UI thread whichever
        // thread reports the change. With no activity, the change is dropped.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new NotificationsChangedRunnable(this));
        }
    }

    /**
     * Maps each loader id to an API request. The load and clear requests are scoped to the current
     * user's id. Unknown ids, and a redeem request without a code, get a NullApiTask.
     */
    @Override
    public Loader<ApiResponse> onCreateLoader(int id, Bundle args) {
        UmanoApplication app = ((UmanoApplication) getActivity().getApplication());
        User user = app.getCurrentUser();

        switch(id) {
            case LOADER_NOTIFICATIONS_LOAD:
                return new ApiLoader(getActivity(), new ApiRequest(ApiEndpoint.NOTIFICATIONS_LOAD, app.getCurrentUser().getMongoId(), null));

            case LOADER_NOTIFICATIONS_USER_LOAD:
                if (user != null) {
                    return new ApiLoader(getActivity(), new ApiRequest(ApiEndpoint.USER_SELF_LOAD));
                }

            case LOADER_NOTIFICATIONS_CLEAR:
                return new ApiLoader(getActivity(), new ApiRequest(ApiEndpoint.NOTIFICATIONS_CLEAR, app.getCurrentUser().getMongoId(), null));

            case LOADER_NOTIFICATIONS_REDEEM_CODE:
                String promoCode = null;
                // The code comes from the bundle that PromoCodeCallback builds.
                if (args != null && args.containsKey("EXTRA_REFERRAL_CODE")) {
                    promoCode = args.getString("EXTRA_REFERRAL_CODE");
                }

                if (promoCode != null) {
                    // The code is sent as a single "code" form parameter.
                    List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
                    params.add(new BasicNameValuePair("code", promoCode));
                    return new ApiLoader(getActivity(), new ApiRequest(ApiEndpoint.USER_REDEEM_PROMO_CODE, null, params));
                } else {
                    return new NullApiTask(getActivity());
                }

            default:
                break;
        }

        return new NullApiTask(getActivity());
    }

    /**
     * The loader callbacks are declared raw, so the response is cast to ApiResponse here.
     */
    @Override
    public void onLoadFinished(Loader loader, Object response) {
        handleLoadResult(loader, (ApiResponse) response);
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    /**
     * Each finished loader is destroyed, so its result is not delivered again, and the loading
     * state ends before the handling for each id. Results that arrive after the activity is gone
     * are ignored.
     */
    public void handleLoadResult(Loader<ApiResponse> loader, ApiResponse response) {
        if (getActivity() == null || loader == null || response == null) return;

        getLoaderManager().destroyLoader(loader.getId());
        updateLoadingState(false);

        AccountInfo accountInfo;
        switch (loader.getId()) {
            case LOADER_NOTIFICATIONS_LOAD:
                if (response.getType() != ResponseType.ERROR) {
                    // The list is swapped while holding the data manager's monitor, and the change
                    // listener moves from the old list to the new one. If no list is stored yet, a
                    // new one is created, filled and then stored.
                    synchronized (dataManager) {
                        if (notifications != null) notifications.removeListener(this);
                        notifications = dataManager.getNotifications();
                        if (notifications == null) notifications = new NotificationList();

                        notifications.setItems(response.getNotifications());
                        dataManager.putNotifications(notifications);

                        notifications.addListener(this);
                    }
                    // refresh(false) redraws without starting another load.
                    refresh(false);
                }
                break;

            case LOADER_NOTIFICATIONS_USER_LOAD:
                UmanoApplication app = (UmanoApplication) getActivity().getApplication();
                // Any response other than USER leaves the current user unchanged, but the user
                // info is still redrawn.
                if (response.getType() == ResponseType.USER) {
                    app.setCurrentUser(response.getUser());
                }
                updateUserInfo();
                break;

            case LOADER_NOTIFICATIONS_CLEAR:
                // The count before clearing is the fallback. Example: with 3 unread,
                // clearNotifications set the badge to 0. On error the badge goes back to 3; on
                // success refresh(true) reloads the list and the badge stays at 0.
                int unreadCount = notifications != null ? notifications.getUnreadCount() : 0;
                if (response.getType() != ResponseType.ERROR) {
                    refresh(true);
                    unreadCount = 0;
                }
                if (activityRef != null && activityRef.get() != null) activityRef.get().updateNotificationCount(unreadCount);
                break;

            case LOADER_NOTIFICATIONS_REDEEM_CODE:
                UmanoApplication umanoApp = (UmanoApplication) getActivity().getApplication();
                // A redeem result is passed to the activity's showItem. On failure, an offline
                // user gets the no-connection status, and an online user's error code goes to the
                // activity's setColumns.
                if (response.getType() == ResponseType.REDEEM_RESULT) {
                    accountInfo = response.getRedeemResult();
                    if (activityRef != null && activityRef.get() != null) activityRef.get().showItem(accountInfo);
                } else if (activityRef != null && activityRef.get() != null) {
                    if (!umanoApp.isOnline()) activityRef.get().showStatus(getString(R.string.error_no_connection));
                    else activityRef.get().setColumns(response.getErrorCode());
                }
                break;

            default:
                break;
        }
    }

    /**
     * The fragment supplies no title, subtitle or header view of its own, so all three of these
     * methods return null.
     */
    @Override
    public String getTitle(Context context) {
        return null;
    }

    @Override
    public String getSubtitle(Context context) {
        return null;
    }

    @Override
    public View getHeaderView() {
        return null;
    }
}
