/*
 * Shows the premium subscription screen and drives buying, restoring and referral-code redemption.
 * onCreate reads subscription ids from the application defaults and starts a BillingHelper setup
 * with loading set only when some ids exist. onCreateView builds the views, and updateView then
 * picks the loading, owned-premium or buy/restore layout from user, loading, pendingPurchase and
 * skuDetails. Server calls share one loader callback keyed by id: 0 posts a purchase, 1 reloads
 * the user, 2 redeems a code. onLoadResult stores any returned user in this fragment and the
 * application before redrawing, and each resume forces a user reload.
 */
package com.sothree.umano.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.sothree.umano.AppEnvironment;
import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.billing.BillingHelper;
import com.sothree.umano.billing.Purchase;
import com.sothree.umano.billing.PurchaseListener;
import com.sothree.umano.billing.SetupListener;
import com.sothree.umano.billing.SkuDetails;
import com.sothree.umano.data.AccountInfo;
import com.sothree.umano.data.User;
import com.sothree.umano.dialog.AlertDialog;
import com.sothree.umano.dialog.ReferralCodeDialog;
import com.sothree.umano.login.ColorFilterTouchListener;
import com.sothree.umano.network.ApiEndpoint;
import com.sothree.umano.network.ApiLoader;
import com.sothree.umano.network.ApiRequest;
import com.sothree.umano.network.ApiResponse;
import com.sothree.umano.network.NullApiTask;
import com.sothree.umano.network.ResponseType;
import com.sothree.umano.util.MixpanelTracker;
import com.sothree.umano.widgets.ObservableScrollView;
import com.sothree.umano.widgets.ScrollListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public final class PremiumFragment extends ActivityAwareFragment
        implements LoaderManager.LoaderCallbacks<ApiResponse>, Refreshable, ScrollListener {

    /**
     * Re-read from the application in onCreate and onResume, and replaced by the user in loader 0
     * or 1 responses; updateView, startPurchase and isValidPurchase all read it.
     */
    private User user;

    /** Misc */
    boolean loading;
    /**
     * Set by restorePurchase just before loader 0 restarts. The next loader 1 result that carries
     * a user is then dropped and the flag cleared; a loader 0 result leaves the flag alone.
     */
    private boolean ignoreNextResult;

    /** UI */
    private LinearLayout loadingLayout;
    /**
     * These views are assigned only in onCreateView. updateView returns early while loadingLayout
     * is still null, so calls made before the view exists do nothing.
     */
    private LinearLayout buyLayout;
    private LinearLayout hasPremiumLayout;
    private Button inviteButton;
    private LinearLayout orTextLayout;
    private TextView sinceText;
    private TextView emailText;
    private TextView expiresText;
    private TextView promptText;
    private Button actionButton;

    /** Buy premium */
    BillingHelper billingHelper;
    /**
     * Handed to billingHelper.launchPurchaseFlow in startPurchase.
     */
    PurchaseListener purchaseListener = new IabPurchaseListener(this);
    SetupListener setupListener = new IabInventoryListener(this);
    /**
     * Never assigned in this class. While it is non-null, updateView offers a restore button
     * instead of the buy offer, startPurchase restores instead of buying, and loader 0 events are
     * tracked as restores.
     */
    Purchase pendingPurchase;
    /**
     * Keyed by sku and never assigned in this class. updateView lists only ids from skus that have
     * an entry here, and startPurchase buys only a sku found here.
     */
    HashMap<String, SkuDetails> skuDetails;
    /**
     * Subscription ids from the application defaults, or null; their order sets the order of the
     * options in the prompt.
     */
    String[] skus;
    /**
     * Records the sku of the purchase flow last launched by startPurchase.
     */
    String pendingSku;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

        UmanoApplication app = (UmanoApplication) getActivity().getApplication();
        user = app.getCurrentUser();

        // With no subscription ids, billingHelper stays null and loading stays false; onDestroy
        // and onActivityResult check billingHelper for null.
        skus = app.getDefaults() != null ? app.getDefaults().getSubscriptionIds() : null;
        if (skus == null || skus.length == 0) {
            loading = false;
            return;
        }

        billingHelper = new BillingHelper(getActivity());
        if (AppEnvironment.isDevModeEnabled()) {
            billingHelper.setDebugLogging(true);
        }

		loading = false;

		// From here the loading layout shows until loading is cleared. The field is
		// package-private, so code outside this class can clear it.
		loading = true;
        billingHelper.startSetup(new PremiumPurchaseStatusListener(this));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Nulling the helper after dispose stops onActivityResult from passing later results to
		// it.
		if (billingHelper != null) {
			billingHelper.dispose();
			billingHelper = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case R.id.menu_item_referral:
                MixpanelTracker.getInstance(getActivity()).track("premium.referral_code");
                // The menu item is reported as handled once the referral dialog is shown, with a
                // ReferralCodeListener built on this fragment.
                new ReferralCodeDialog(getActivity(), null, new ReferralCodeListener(this)).show();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_premium, container, false);

        // Density scales the title shadow; at density 2 the shadow radius is 3 px and both offsets
        // are 2 px.
        float scale = getResources().getDisplayMetrics().density;

        UmanoApplication app = (UmanoApplication) getActivity().getApplication();

        ImageView iv = (ImageView) view.findViewById(R.id.image);
        Picasso.with(getActivity())
                .load(R.drawable.background_login0)
                .into(iv);

        TextView tv = (TextView) view.findViewById(R.id.lbl_premium_title);
        tv.setTypeface(app.getTypeface("Bold"));
        tv.setShadowLayer(1.5f * scale, 1.0f * scale, 1.0f * scale, Color.BLACK);

        tv = (TextView) view.findViewById(R.id.lbl_or);
        tv.setTypeface(app.getTypeface("Light"));

        tv = (TextView) view.findViewById(R.id.lbl_premium_features);
        tv.setTypeface(app.getTypeface("Light"));

        loadingLayout = (LinearLayout) view.findViewById(R.id.premium_loading);

        buyLayout = (LinearLayout) view.findViewById(R.id.buy_premium_layout);
        hasPremiumLayout = (LinearLayout) view.findViewById(R.id.has_premium_layout);
        orTextLayout = (LinearLayout) view.findViewById(R.id.or_text_layout);

        inviteButton = (Button) view.findViewById(R.id.btn_invite);
        inviteButton.setOnTouchListener(new ColorFilterTouchListener());
        // The invite button's label is set later in updateView, depending on whether the
        // subscription has an end date.
        inviteButton.setOnClickListener(new SubscribeClickListener(this));

        tv = (TextView) view.findViewById(R.id.lbl_premium_unlimited_listening_description);
        tv.setTypeface(app.getTypeface("Light"));

        tv = (TextView) view.findViewById(R.id.lbl_premium_offline_description);
        tv.setTypeface(app.getTypeface("Light"));

        tv = (TextView) view.findViewById(R.id.lbl_premium_unlimited_description);
        tv.setTypeface(app.getTypeface("Light"));

        actionButton = (Button) view.findViewById(R.id.btn_action);

        sinceText = (TextView) view.findViewById(R.id.lbl_premium_since);
        sinceText.setTypeface(app.getTypeface("Light"));

        emailText = (TextView) view.findViewById(R.id.lbl_premium_email);
        emailText.setTypeface(app.getTypeface("Medium"));

        expiresText = (TextView) view.findViewById(R.id.lbl_premium_expires);
        expiresText.setTypeface(app.getTypeface("Light"));

        promptText = (TextView) view.findViewById(R.id.lbl_premium_prompt);
        promptText.setTypeface(app.getTypeface("Light"));

        ObservableScrollView scrollView = (ObservableScrollView) view.findViewById(R.id.premium_scrollview);
        // Scroll events come back to onScrollChanged, which sets the header alpha.
        scrollView.setScrollViewListener(this);

		// The new view is passed in because getView() still returns null until onCreateView
		// returns.
		updateView(view);

		MixpanelTracker.getInstance(getActivity()).track("premium.render");

        return view;
    }

    @Override
    public void refresh(Boolean force) {
        // Redraws from the current state first, so the screen updates even when no reload follows.
        updateView(getView());

        UmanoApplication app = (UmanoApplication) getActivity().getApplication();
        // A null force counts as false. Loader 1 is restarted so a fresh self load runs even if
        // one finished before, and its result arrives in onLoadResult.
        if (force != null && force) {
            if (app.isOnline()) {
                // Refresh self
                getLoaderManager().restartLoader(1, null, this);
            } else {
                // Status messages are skipped when activityRef is absent or its activity has been
                // collected.
                if (activityRef != null && activityRef.get() != null) {
                    activityRef.get().showStatus(getResources().getString(R.string.error_no_connection));
                }
            }
        }
    }

    void updateView(View view) {
		// Nothing happens while the fragment is detached or before onCreateView has run.
		if (getActivity() == null || view == null || loadingLayout == null) return;

        if (loading) {
            hasPremiumLayout.setVisibility(View.GONE);
            buyLayout.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
        } else {
            loadingLayout.setVisibility(View.GONE);

            // Premium with no end date counts as owned. Premium with an end date falls through to
            // the last branch, which shows its expiry next to the buy offer.
            if (user != null && user.isPremium() && user.getPremiumUntil() == null) {
                // Already have premium
                buyLayout.setVisibility(View.GONE);
                hasPremiumLayout.setVisibility(View.VISIBLE);
                loadingLayout.setVisibility(View.GONE);

                // Dates print as full month name, two-digit day and year, in the default locale.
                SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault());
                if (user.getPremiumSince() != null) {
                    sinceText.setText(getString(R.string.lbl_premium_since, sdf.format(user.getPremiumSince())));
                    sinceText.setVisibility(View.VISIBLE);
                } else {
                    sinceText.setVisibility(View.GONE);
                }

                if (user.getEmailOrAnonymous() != null) {
                    emailText.setText(user.getEmailOrAnonymous().toUpperCase(Locale.getDefault()));
                    emailText.setVisibility(View.VISIBLE);
                } else {
                    emailText.setVisibility(View.GONE);
                }
            } else if (pendingPurchase != null) {
                // Purchase was previously made but not restored for some reason
                hasPremiumLayout.setVisibility(View.GONE);
                buyLayout.setVisibility(View.VISIBLE);
                loadingLayout.setVisibility(View.GONE);

                // The action button now restores pendingPurchase instead of opening the
                // subscription choice; the prompt's visibility is left as it was.
                actionButton.setOnClickListener(new RestorePurchaseClickListener(this));
                actionButton.setText(getResources().getString(R.string.lbl_premium_restore));

                expiresText.setVisibility(View.GONE);
                promptText.setText(getResources().getString(R.string.lbl_premium_prompt_restore));
            } else {
                // Offer premium in all other cases
                hasPremiumLayout.setVisibility(View.GONE);
                buyLayout.setVisibility(View.VISIBLE);
                loadingLayout.setVisibility(View.GONE);

                actionButton.setText(getResources().getString(R.string.lbl_buy_premium));

                if (user != null && user.isPremium() && user.getPremiumUntil() != null) {
                    // Subscription is active, but expires on a set date
                    int days = Math.round((user.getPremiumUntil().getTime() - new Date().getTime()) * 1.0f / (24 * 60 * 60L * 1000L));
                    if (days < 1) {
                        days = 1;
                    }

                    expiresText.setText(getResources().getQuantityString(R.plurals.lbl_premium_until, days, days));
                    expiresText.setVisibility(View.VISIBLE);

                    orTextLayout.setVisibility(View.VISIBLE);
                    inviteButton.setVisibility(View.VISIBLE);
                    inviteButton.setText(R.string.dialog_premium_invite_text1_more);

                    // In this case the owned-premium layout shows too, so the since date and email
                    // appear alongside the buy options.
                    hasPremiumLayout.setVisibility(View.VISIBLE);

                    SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault());
                    sinceText.setText(getString(R.string.lbl_premium_since, sdf.format(user.getPremiumSince())));

                    // When the user has an email, the email text keeps whatever visibility it had
                    // before.
                    if (!user.hasEmail()) {
                        emailText.setVisibility(View.GONE);
                    } else {
                        emailText.setText(user.getEmailOrAnonymous().toUpperCase(Locale.getDefault()));
                    }
                } else {
                    // No expiring subscription
                    expiresText.setVisibility(View.GONE);
                    orTextLayout.setVisibility(View.VISIBLE);
                    inviteButton.setVisibility(View.VISIBLE);
                    inviteButton.setText(R.string.lbl_premium_upgrade_for_free);
                }

                // Update prompt text
                List<SkuDetails> allSkuDetails = new ArrayList<SkuDetails>();
                if (skuDetails != null && skuDetails.size() > 0) {
                    for (String sku : skus) {
                        if (skuDetails.containsKey(sku)) {
                            allSkuDetails.add(skuDetails.get(sku));
                        }
                    }
                }

                if (allSkuDetails.size() > 0) {
                    String[] periods = new String[allSkuDetails.size()];
                    StringBuffer prompt = new StringBuffer();

                    for (int i = 0; i < allSkuDetails.size(); i++) {
                        // Each option is the sku, a slash, and the lowercased first word of its
                        // title; a title with no space, or one starting with a space, is used
                        // whole. Separators give a list like "a, b or c": the last item gets none,
                        // the one before it " or ", the rest ", ". For example, sku m titled
                        // "Monthly Plan" and sku y titled "Yearly Plan" give "m/monthly or
                        // y/yearly".
                        int index = allSkuDetails.get(i).getTitle().indexOf(" ");
                        periods[i] = allSkuDetails.get(i).getSku() + "/" +
                                allSkuDetails.get(i).getTitle().substring(0, index > 0 ? index : allSkuDetails.get(i).getTitle().length()).toLowerCase();
                        prompt.append(periods[i] + (i == allSkuDetails.size() - 1 ?
                                "" :
                                i == allSkuDetails.size() - 2 ? " or " : ", "));
                    }

                    actionButton.setVisibility(View.VISIBLE);
                    // The periods array goes to SubscriptionLengthClickListener in the same order
                    // as the prompt.
                    actionButton.setOnClickListener(new SubscriptionLengthClickListener(this, periods));
                    promptText.setVisibility(View.VISIBLE);

                    promptText.setText(getResources().getString(R.string.lbl_premium_prompt_subscribe, prompt));
                } else {
                    // With no usable sku details, the action button, prompt and "or" separator are
                    // hidden, and the invite button stays visible.
                    orTextLayout.setVisibility(View.GONE);
                    actionButton.setVisibility(View.GONE);
                    promptText.setVisibility(View.GONE);
                }
            }

            // Update icons
            boolean isPremium = user != null && user.isPremium();

            TextView tv = (TextView) view.findViewById(R.id.lbl_premium_unlimited_listening);
            tv.setCompoundDrawablesWithIntrinsicBounds(isPremium ? R.drawable.icon_premium_unlimited_listening_on : R.drawable.icon_premium_unlimited_listening, 0, 0, 0);

            tv = (TextView) view.findViewById(R.id.lbl_premium_offline);
            tv.setCompoundDrawablesWithIntrinsicBounds(isPremium ? R.drawable.icon_premium_offline_on : R.drawable.icon_premium_offline, 0, 0, 0);

            tv = (TextView) view.findViewById(R.id.lbl_premium_unlimited);
            tv.setCompoundDrawablesWithIntrinsicBounds(isPremium ? R.drawable.icon_premium_unlimited_on : R.drawable.icon_premium_unlimited , 0, 0, 0);
        }
    }

	@Override
	public void onResume() {
		super.onResume();

        UmanoApplication app = (UmanoApplication) getActivity().getApplication();
        // The user is re-read before the forced refresh, which reloads it from the server when
        // online.
        user = app.getCurrentUser();

		refresh(true);
	}

	@Override
	public android.support.v4.content.Loader<ApiResponse> onCreateLoader(int id, Bundle extras) {
	    // Any id other than 0, 1 or 2, and id 2 without a code, gets a NullApiTask. Id 0 reads the
	    // purchase data and signature keys that restorePurchase puts in the bundle.
	    ApiLoader loader = null;
    	if (id == 0) {
            // Buy premium
    		String purchaseData = null;
    		if (extras != null) {
    			purchaseData = extras.getString("extra_purchase_data");
    		}
    		String signature = null;
    		if (extras != null) {
    			signature = extras.getString("extra_signature");
    		}

    		// Only values present in the bundle are sent; with no extras, the subscribe request
    		// goes out with an empty parameter list.
    		List<NameValuePair> params = new LinkedList<>();
    		if (purchaseData != null) {
    			params.add(new BasicNameValuePair("purchase_data", purchaseData));
    		}
    		if (signature != null) {
    			params.add(new BasicNameValuePair("signature", signature));
    		}

    		loader = new ApiLoader(getActivity(), new ApiRequest(ApiEndpoint.USER_SUBSCRIBE, null, params));
        } else if (id == 1) {
            // Get self from server
            loader = new ApiLoader(getActivity(), new ApiRequest(ApiEndpoint.USER_SELF_LOAD));
        } else if (id == 2) {
            // Redeem referral code
            String referralCode = null;
            if (extras != null && extras.containsKey("extra_referral_code")) {
                referralCode = extras.getString("extra_referral_code");
            }
            if (referralCode != null) {
                List<NameValuePair> params = new LinkedList<>();
                params.add(new BasicNameValuePair("code", referralCode));

                UmanoApplication app = (UmanoApplication) getActivity().getApplication();
                loader = new ApiLoader(getActivity(),
                        new ApiRequest(ApiEndpoint.USER_REDEEM_PROMO_CODE, null, params));
            } else {
                loader = new NullApiTask(getActivity());
            }
	    } else {
            loader = new NullApiTask(getActivity());
        }
    	return loader;
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<ApiResponse> loader, ApiResponse response) {
        // All loader results go through onLoadResult, and onLoaderReset has nothing to release
        // because no response is held afterwards.
        onLoadResult(loader, response);
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<ApiResponse> loader) {}

    public void onLoadResult(final android.support.v4.content.Loader<ApiResponse> loader, ApiResponse response) {
        // Results that arrive after the fragment has detached are ignored.
        if (loader == null || getActivity() == null) return;

        UmanoApplication app = (UmanoApplication) getActivity().getApplication();

		// A null response only redraws; loading and the user stay as they were.
		if (response == null) {
            updateView(getView());
            return;
        }

		if (response.getType() == ResponseType.ERROR) {
            // Error
			if (AppEnvironment.isDevModeEnabled()) {
				Log.d("PremiumFragment", response.getError());
			}
            // Status order: being offline wins. Otherwise a failed redeem clears loading and
            // passes its error code to the activity's setColumns, and any other failure shows a
            // generic server error. Nothing is shown without an activity.
            if (activityRef != null && activityRef.get() != null) {
                if (!app.isOnline()) {
                    activityRef.get().showStatus(getResources().getString(R.string.error_no_connection));
                } else if (loader.getId() == 2) {
                    loading =false;
                    activityRef.get().setColumns(response.getErrorCode());
                } else {
                    activityRef.get().showStatus(getResources().getString(R.string.error_server_error));
                }
            }
			// A loader 0 failure counts as a restore failure when pendingPurchase is set, and as a
			// purchase failure otherwise.
			if (loader.getId() == 0) {
                if (pendingPurchase != null) {
                    MixpanelTracker.getInstance(getActivity()).track("premium.restore.fail");
                } else {
                    MixpanelTracker.getInstance(getActivity()).track("premium.purchase.failure");
                }
			}
			if (loader.getId() == 2) {
                MixpanelTracker.getInstance(getActivity()).track("premium.referral_code.failure");
			}
            updateView(getView());
			return;
		}

		// Only subscribe and self-load responses that carry a user replace it. The user is also
		// stored in the application, where onResume reads it back.
		if ((loader.getId() == 0 || loader.getId() == 1) && response.getUser() != null) {
            // A restore is in progress, so this self load is dropped once
            if (loader.getId() == 1 && ignoreNextResult) {
                ignoreNextResult = false;
                return;
            }
			user = response.getUser();
			if (AppEnvironment.isDevModeEnabled()) {
				Log.d("PremiumFragment", user.toString());
			}
            app.setCurrentUser(user);
			// Success is tracked whenever the returned user is premium, whether from loader 0 or
			// 1; pendingPurchase decides between restore and purchase.
			if (user.isPremium()) {
                if (pendingPurchase != null) {
                    MixpanelTracker.getInstance(getActivity()).track("premium.restore.success");
                } else {
                    MixpanelTracker.getInstance(getActivity()).track("premium.purchase.success");
                }
			}
		} else if (loader.getId() == 2) {
            // A redeem result always clears loading and records success. Only a REDEEM_RESULT
            // response shows the returned account info and forces a self reload through
            // refresh(true).
            loading = false;

            MixpanelTracker.getInstance(getActivity()).track("premium.referral_code.success");

            if (response.getType() == ResponseType.REDEEM_RESULT) {
                AccountInfo info = response.getRedeemResult();
                if (activityRef != null && activityRef.get() != null) {
                    activityRef.get().showItem(info);
                }
                refresh(true);
            }
        }

		updateView(getView());
	}

	void startPurchase(String sku) {
	    // A user without an email is sent to sign-up instead, and nothing else changes.
	    if (!user.hasEmail()) {
            if (activityRef != null && activityRef.get() != null) {
                activityRef.get().requireSignUp(R.string.toast_login_to_buy, "premium");
            }
            return;
        }

	    // buyLayout is null before onCreateView; once the view exists, the spinner replaces the
	    // buy layout.
	    if (buyLayout != null) {
            buyLayout.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
        }

		if (pendingPurchase != null) {
            // Already have a purchase made but not yet restored for some reason; restore it instead
            if (!restorePurchase(pendingPurchase)) {
                MixpanelTracker.getInstance(getActivity()).track("premium.restore.fail");
            }
        } else if (skuDetails.containsKey(sku)) {
            pendingSku = sku;
            String pendingUserPayload = user.getMongoId();
            billingHelper.launchPurchaseFlow(getActivity(), sku, "subs",
                    10001, purchaseListener, pendingUserPayload);
            MixpanelTracker.getInstance(getActivity()).track("premium.purchase", "type", sku);
        } else if (activityRef != null && activityRef.get() != null) {
            activityRef.get().showStatus(getString(R.string.lbl_premium_not_supported));
        }
    }

	/**
	 * Returns false for a null purchase, or after showing a dialog when the payload does not match
	 * the user. Returns true once loader 0 has been restarted with the purchase data.
	 */
	private boolean restorePurchase(Purchase purchase) {
		if (purchase == null) return false;

		if (AppEnvironment.isDevModeEnabled()) {
			Log.d("PremiumFragment", "Verifying purchase...");
		}
		if (!isValidPurchase(purchase)) {
			if (AppEnvironment.isDevModeEnabled()) {
				Log.d("PremiumFragment", "Invalid developer payload.");
			}
			AlertDialog dialog = new AlertDialog(getActivity(),
                    getResources().getString(R.string.lbl_premium_restore_failed_dialog_title),
					getResources().getString(R.string.lbl_premium_restore_failed_dialog_text),
                    null,
                    getResources().getString(android.R.string.ok));
			dialog.setOkListener(new DismissClickListener(this, dialog));
			dialog.show();

			updateView(getView());
			return false;
		}

		hasPremiumLayout.setVisibility(View.GONE);
		buyLayout.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.VISIBLE);

		// These keys match the ones onCreateLoader reads for loader id 0.
		Bundle args = new Bundle();
		args.putString("extra_purchase_data", purchase.getPurchaseData());
		args.putString("extra_signature", purchase.getSignature());

		ignoreNextResult = true;
		getLoaderManager().restartLoader(0, args, PremiumFragment.this);

		return true;
	}

	boolean isValidPurchase(Purchase purchase) {
		// The developer payload carries the id of the buying user
		String payload = purchase.getDeveloperPayload();
		// Uses String.equals, so a null payload gives false. A purchase made under another account
		// carries that account's id and also fails.
		return user.getMongoId().equals(payload);
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results go to super only when a helper exists and did not consume them.
		if (billingHelper != null && !billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
	}

    /**
     * No title, subtitle or header view is supplied; the header is transparent, and
     * onScrollChanged sets its alpha.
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

	@Override
	public boolean isTransparentHeader() {
        return true;
    }

    @Override
    public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldX, int oldY) {
        TypedValue typedValue = new TypedValue();

        // When the theme has no action bar size, the alpha is left unchanged.
        if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
            int actionBarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());
            // The fraction of the header height scrolled past the action bar, not capped at 1. The
            // int difference is divided by a float dimension, so the division is done in floating
            // point.
            float headerPercentScrolled = Math.max(0f, (scrollView.getScrollY() - actionBarHeight) /
                    (getResources().getDimension(R.dimen.channel_detail_image_height) - actionBarHeight));
            // Alpha rises only past a threshold. With a 56 px bar, fraction 0.5 gives
            // 65025·0.5/199 = 163; minus 255 is below zero, so 0. Fraction 1 gives 326 − 255 = 71.
            // Fraction 2 gives 398, which the next line caps at 255.
            int alpha = Math.max(0, (int) (Math.pow(255, 2) * headerPercentScrolled / (255 - actionBarHeight)) - 255);
            if (activityRef != null && activityRef.get() != null) {
                activityRef.get().setHeaderAlpha(Math.min(255, alpha));
            }
        }
    }

}
