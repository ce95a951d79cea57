/*
 * Wraps a Mixpanel client in a lazily created shared instance that every method returns for call
 * chaining. identify switches the distinct id to the user's Mongo id and registers the user's
 * super properties, which Mixpanel then attaches to later events. track sends an event whose
 * properties come from alternating name and value arguments.
 */
package com.sothree.umano.util;

import android.content.Context;
import android.text.TextUtils;

import com.sothree.umano.UmanoApplication;
import com.sothree.umano.data.User;

import org.json.JSONException;
import org.json.JSONObject;

public class MixpanelTracker {
	private static MixpanelTracker instance = null;
	private com.mixpanel.android.mpmetrics.MixpanelAPI mixpanel;

	public static MixpanelTracker getInstance(final Context context) {
		if (instance == null) {
			instance = new MixpanelTracker(context);
			// With a null user, setUserProperties does nothing, so no super properties are
			// registered until identify is called with a user.
			instance.setUserProperties(null);
		}
		return instance;
	}

	public MixpanelTracker(final Context context) {
		mixpanel = com.mixpanel.android.mpmetrics.MixpanelAPI.getInstance(context, "YOUR_MIXPANEL_TOKEN");
	}

	public MixpanelTracker flush() {
		mixpanel.flush();
		// Returns the static shared instance rather than this, like every chaining method here.
		return instance;
	}

	/**
	 * Acts only when mixpanel.getDistinctId() differs from the user's Mongo id; user properties are pushed
	 * only then.
	 */
	public MixpanelTracker identify(final User user) {
		if (user != null && (mixpanel.getDistinctId() == null ||
				!mixpanel.getDistinctId().equals(user.getMongoId()))) {
			mixpanel.identify(user.getMongoId());
			setUserProperties(user);
		}
		return instance;
	}

	public MixpanelTracker alias(final User user) {
		if (user != null) mixpanel.alias(user.getMongoId(), null);
		return instance;
	}

	public MixpanelTracker setUserProperties(final User user) {
		if (user != null) {
			try {
				JSONObject props = new JSONObject();
				props.put("gender", "" + user.getGender());
				props.put("premium", user.isPremium() ? "1" : "0");
				// A premium user with an expiry date counts as free premium, and a premium user
				// without one counts as paid.
				props.put("premium.free", user.isPremium() && user.getPremiumUntil() != null ? "1" : "0");
				props.put("premium.paid", user.isPremium() && user.getPremiumUntil() == null ? "1" : "0");
				props.put("has_email", user.hasEmail() ? "1" : "0");
				props.put("has_facebook", user.hasUserId() ? "1" : "0");
				props.put("has_gplus", user.hasGaiaId() ? "1" : "0");
				props.put("user_group", user.getGroup());
				props.put("timezone", "" + UmanoApplication.getTimezoneOffsetHours());
				props.put("client_version", "android:" + UmanoApplication.getAppVersion());
				props.put("client", "android");
				// Registered super properties are sent with every event tracked after this call.
				mixpanel.registerSuperProperties(props);
			} catch (JSONException e) {
				// ignored
			}
		}
		return instance;
	}

	/**
	 * parts[0] is the event name and the rest are name/value pairs, e.g. track("play", "clip",
	 * "42", "src", "feed") sends {clip: 42, src: feed}; an odd trailing name and pairs containing
	 * null are skipped, and with two or fewer parts no properties object is sent.
	 */
	public MixpanelTracker track(String... parts) {
		if (parts.length > 0 && !TextUtils.isEmpty(parts[0])) {
			JSONObject props = null;
			try {
				if (parts.length > 2) {
					props = new JSONObject();
					for (int i = 1; i < parts.length - 1; i += 2) {
						if (parts[i] != null && parts[i + 1] != null) {
							props.put(parts[i], parts[i + 1]);
						}
					}
				}
				mixpanel.track(parts[0], props);
			} catch (JSONException e) {
				// ignored
			}
		}
		return instance;
	}
}
