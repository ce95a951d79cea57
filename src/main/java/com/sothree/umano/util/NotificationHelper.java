/*
 * Builds and posts system notifications for alerts and remembers, per coalesce key, the titles
 * already shown, held in the static map and mirrored as string sets in the
 * "UmanoNotificationPreferences" SharedPreferences. showNotification creates the tap intent with
 * createContentIntent and loads a large icon. For types with a coalesce key it merges titles into
 * one inbox-style notification per type, recording each title through addCoalescedNotification.
 * Other alerts with a clip are also passed to SamsungRichNotifier. Each accessor loads the map
 * from preferences through getCoalescedNotifications before using it, and
 * clearCoalescedNotifications drops one key or all of them. If posting fails for an alert with a
 * clip, the alert is retried once without the clip.
 */
package com.sothree.umano.util;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.squareup.picasso.Picasso;
import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.activities.HomeActivity;
import com.sothree.umano.data.Alert;
import com.sothree.umano.data.NotificationType;
import com.sothree.umano.data.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NotificationHelper {

	/**
	 * Maps a coalesce key to the titles already shown under it; null until the first load from
	 * preferences.
	 */
	static public Map<String, Set<String>> coalescedNotifications;

	public static void addCoalescedNotification(final Context context, final String key,
	                                            final String value) {
		// Null or empty titles are never recorded, so they cannot block later notifications as
		// duplicates.
		if (value == null || TextUtils.isEmpty(value)) return;
		if (coalescedNotifications == null) getCoalescedNotifications(context);

		Set<String> values = coalescedNotifications.get(key);
		if (values == null) {
			values = new HashSet<>();
			coalescedNotifications.put(key, values);
		}
		values.add(value);

		SharedPreferences pref = context.getSharedPreferences(
				"UmanoNotificationPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor e = pref.edit();
		// store a copy so the change is detected and written
		e.putStringSet(key, new HashSet<>(values));
		EditorCompat.applyPreferences(e);
	}

	/**
	 * Loads only set-valued preference entries into the map, and only on the first call; later
	 * calls return the same map.
	 */
	public static Map<String, Set<String>> getCoalescedNotifications(final Context context) {
		if (coalescedNotifications == null) {
			coalescedNotifications = new HashMap<>();

			SharedPreferences pref = context.getSharedPreferences(
					"UmanoNotificationPreferences", Context.MODE_PRIVATE);
			for (Map.Entry<String, ?> e : pref.getAll().entrySet()) {
				if (e.getValue() instanceof Set) {
					coalescedNotifications.put(e.getKey(),
							pref.getStringSet(e.getKey(), null));
				}
			}
		}
		return coalescedNotifications;
	}

	/**
	 * A null key clears every coalesce key, both in memory and in the whole preference file.
	 */
	public static void clearCoalescedNotifications(final Context context, final String key) {
		if (coalescedNotifications == null) getCoalescedNotifications(context);

		SharedPreferences pref = context.getSharedPreferences(
				"UmanoNotificationPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor e = pref.edit();

		if (key != null) {
			coalescedNotifications.remove(key);
			e.remove(key);
		} else {
			coalescedNotifications.clear();
			e.clear();
		}

		EditorCompat.applyPreferences(e);
	}

	private static Intent createContentIntent(final Context context, final Alert alert,
	                                          final String clipId, final String friendId) {
		final NotificationType type = alert.getType();
		final String version = alert.getVersion();

		Intent contentIntent = new Intent(context, HomeActivity.class);
		contentIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// The notification extras are added only when the alert has a nonzero unique id, a type
		// and a version.
		if (alert.getUniqueId() != 0 && type != null &&
				version != null) {
			contentIntent.putExtra("notification_type", type);
			contentIntent.putExtra("notification_version", version);
			contentIntent.putExtra("extra_nid", alert.getUniqueId());
		}
		if (clipId != null)
			contentIntent.putExtra("extra_clip_id", clipId);
		if (friendId != null)
			contentIntent.putExtra("extra_friend_id", friendId);
		// Using the current time as the action makes each intent distinct to PendingIntent
		// matching, so FLAG_UPDATE_CURRENT does not overwrite the extras of an earlier
		// notification's pending intent.
		contentIntent.setAction(Long.toString(System.currentTimeMillis()));
		return contentIntent;
	}

	private static PendingIntent createActionIntent(final Context context, final User user, final Alert alert, final int notificationId) {
		PendingIntent actionPendingIntent;

		// Users with an email get a broadcast carrying a key event and the clip details; everyone
		// else opens HomeActivity with the playlist flag.
		if (user != null && user.hasEmail()) {
			Intent audienceMusicIntent = new Intent("com.sothree.umano.remote.MUSIC_INTENT");
			audienceMusicIntent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, 2002));
			audienceMusicIntent.putExtra("musicintent_clip_id", alert.getClipId());
			audienceMusicIntent.putExtra("musicintent_local_notif_id", notificationId);
			audienceMusicIntent.putExtra("musicintent_notif_type", alert.getType());
			// Reads the attached item without a null check; the only caller reaches here only when
			// the alert has an attached item.
			audienceMusicIntent.putExtra("musicintent_clip_title", alert.getAttachedItem().getTitle());
			audienceMusicIntent.putExtra("musicintent_clip_image_url", alert.getAttachedItem().getImageUrl());
			audienceMusicIntent.putExtra("musicintent_clip_source", alert.getAttachedItem().getSourceChannelName());

			// The truncated current time serves as the request code, so each action gets its own
			// PendingIntent.
			actionPendingIntent = PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), audienceMusicIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		} else {
			// Otherwise, take user to the playlist
			Intent intent = new Intent(context, HomeActivity.class);
			intent.putExtra("extra_load_playlist", true);

			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			actionPendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		return actionPendingIntent;
	}

	@SuppressLint("NewApi")
	public static void showNotification(final Context context, final Alert alert) {
		if (alert == null) return;
		// This id is replaced by the type's ordinal when the alert is coalesced.
		int notificationId = alert.getUniqueId();
		final CharSequence title = alert.getHtmlTitle(context.getResources());
		// The subtitle is the app name plus a bullet and the channel name when a clip is attached,
		// e.g. "AppName • Channel".
		final CharSequence subtitle = context.getString(R.string.app_name) +
				(alert.getAttachedItem() != null ? " \u2022 " + alert.getAttachedItem().getSourceChannelName() : "");
		final CharSequence body = alert.getHtmlBody(context.getResources());

		Bitmap largeIcon = null;
		String imageUrl = null;
		boolean addAction = false;

		Intent contentIntent = createContentIntent(context, alert, alert.getClipId(),
				alert.getFriendId());

		PendingIntent pi = PendingIntent.getActivity(context, 0, contentIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationManager nm = (NotificationManager)
				context.getSystemService(Context.NOTIFICATION_SERVICE);

		// build the basic metadata notification
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setDefaults(Notification.DEFAULT_SOUND)
				.setColor(context.getResources().getColor(R.color.umano_orange))
				.setSmallIcon(R.drawable.ic_notif)
				.setTicker(alert.getHtmlTitle(context.getResources()))
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
				.setContentTitle(title)
				.setContentText(body != null ? body.toString() : subtitle)
				.setWhen(System.currentTimeMillis())
				.setContentIntent(pi);

		// use a fixed icon size
		if (alert.getAttachedItem() != null) {
			imageUrl = alert.getAttachedItem().getImageUrl(null);
		} else if (alert.getFriendId() != null) {
			imageUrl = User.getImageUrlForId(alert.getFriendId());
		}
		if (imageUrl != null) {
			try {
				// get() loads the image synchronously, so showNotification blocks its caller until
				// the image is fetched or fails.
				largeIcon = Picasso.with(context)
						.load(imageUrl)
						.resizeDimen(android.R.dimen.notification_large_icon_width,
								android.R.dimen.notification_large_icon_height)
						.centerCrop()
						.get();
				builder.setLargeIcon(largeIcon);
			} catch (IOException e) {
				largeIcon = null;
			} catch (OutOfMemoryError e) {
				largeIcon = null;
			}
		}

		if (body != null) {
			NotificationCompat.BigTextStyle notif = new NotificationCompat.BigTextStyle();
			notif.setBigContentTitle(title)
					.setSummaryText(subtitle)
					.bigText(body);
			builder.setStyle(notif);
		}

		// The add-to-playlist action is offered only for collapsible types with an attached clip,
		// and it is withdrawn again once several titles are coalesced.
		if (alert.getAttachedItem() != null && alert.getType().isCollapsible()) {
			addAction = true;
		}

		// load the notification counters
		final String coalesceKey = alert.getType().getCoalesceKeyRes() > 0
				? context.getString(alert.getType().getCoalesceKeyRes()) : null;

		if (coalesceKey != null) {
			List<String> counters = new ArrayList<>();

			if (coalesceKey != null && getCoalescedNotifications(context)
					.get(coalesceKey) != null) {
				counters.addAll(getCoalescedNotifications(context)
						.get(coalesceKey));
			}
			String newEntry = alert.getHtmlTitle(context.getResources()).toString();
			// A title already recorded under this key returns without posting anything, so a
			// repeated alert does not notify twice.
			if (counters.contains(newEntry)) {
				return;
			}

			addCoalescedNotification(context, coalesceKey, newEntry.toString());
			counters.add(newEntry);

			// one notification per type
			notificationId = alert.getType().ordinal();

			// With titles A, B and C under key "new clips", the title becomes "3 new clips" with
			// three inbox lines; with five titles only three lines are shown, then "...", while
			// the content text joins all five and the content info shows 5.
			if (counters.size() > 1) {
				final String summary = counters.size() + " " + coalesceKey;
				builder.setContentTitle(summary);

				NotificationCompat.InboxStyle inbox = new
						NotificationCompat.InboxStyle();
				// show 3 lines max
				for (int i = 0; i < counters.size() && i < 3; i++) {
					inbox.addLine(counters.get(i));
				}
				if (counters.size() >= 4) {
					inbox.addLine("...");
				}
				inbox.setSummaryText(context.getString(R.string.app_name));
				inbox.setBigContentTitle(summary);

				builder.setContentText(TextUtils.join(", ", counters.toArray()));
				builder.setStyle(inbox);
				builder.setContentInfo("" + counters.size());

				// Tapping the summary opens the home screen without clip or friend extras, marked
				// as a coalesced notification.
				contentIntent = createContentIntent(context, alert, null, null);
				contentIntent.putExtra("extra_show_notification", true);
				contentIntent.putExtra("extra_notification_coalesced", true);
				pi = PendingIntent.getActivity(context,
						(int) System.currentTimeMillis(),
						contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				builder.setContentIntent(pi);

				addAction = false;
			}

			// Dismissing the notification sends a broadcast that names the coalesce key whose
			// titles were shown.
			Intent deleteIntent = new Intent("com.sothree.umano.notification.COALESCED_CLEAR");
			deleteIntent.putExtra("EXTRA_COALESCED_KEY", coalesceKey);
			PendingIntent deletePendingIntent = PendingIntent.getBroadcast(
					context, (int) System.currentTimeMillis(), deleteIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setDeleteIntent(deletePendingIntent);
		} else if (alert.getAttachedItem() != null) {
			// Passes the same notification id, titles, body and the loaded icon, which is null
			// when the image failed to load.
			SamsungRichNotifier.showClipNotification(context, notificationId,
					alert.getAttachedItem().getId(), title.toString(), alert.getAttachedItem().getTitle(), subtitle.toString(),
					body != null ? body.toString() : subtitle.toString(), largeIcon);
		}

		if (addAction) {
			PendingIntent actionPendingIntent;

			final User user = UmanoApplication.loadUser(context);
			actionPendingIntent = createActionIntent(context, user, alert,
					notificationId);
			builder.addAction(R.drawable.ic_playlist_add_white_36dp, context.getString(R.string.lbl_add_to_playlist),
					actionPendingIntent);
		}

		// For this type, tapping opens the popular view, replacing any tap target set above,
		// including the coalesced one.
		if (NotificationType.VOTED_CLIP_RECORDED_POPULAR.equals(alert.getType())) {
			contentIntent = createContentIntent(context, alert, null, null);
			contentIntent.putExtra("extra_show_popular", true);
			pi = PendingIntent.getActivity(context,
					(int) System.currentTimeMillis(),
					contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setContentIntent(pi);
		}

		Notification notification = builder.build();

		// A failure is swallowed unless the alert has a clip; the retry runs without the clip, so
		// it recurses at most once.
		try {
			nm.notify(notificationId, notification);
		} catch (RuntimeException e) {
			if (alert.getAttachedItem() != null) {
				// retry without the attached clip
				if (coalesceKey != null) {
					// Removing the title from the in-memory set keeps the retry from finding it
					// and returning at the duplicate check.
					getCoalescedNotifications(context).get(coalesceKey)
							.remove(alert.getHtmlTitle(context.getResources()).toString());
				}
				alert.setAttachedItem(null);
				showNotification(context, alert);
			}
		}
	}
}
