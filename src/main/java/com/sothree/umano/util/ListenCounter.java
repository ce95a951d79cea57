/*
 * Keeps a per-user, per-day listen count in a static in-memory LRU cache that is mirrored as one
 * colon-separated string in SharedPreferences. readCounts fills the cache from that string once,
 * either from the background loader or lazily from the first read or increment.
 * incrementListenCount rewrites the whole string through persistCounts after each bump.
 * isListenLimitReached compares the current day's count with the daily clip limit from the
 * application defaults. The keys come from buildDayKey, so counts reset in effect at local
 * midnight, when a new key starts at zero.
 */
package com.sothree.umano.util;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.sothree.umano.AppEnvironment;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.data.User;

import java.util.Calendar;
import java.util.Map;

/**
 * Helper class to keep the listen count
 */
public class ListenCounter {

	// Day key -> listen count
	private static android.support.v4.util.LruCache<String, Integer> counts;
	/**
	 * When true, isListenLimitReached returns false before any other check.
	 */
	private static boolean disabled = false;

	public static void setDisabled(boolean disabled) {
		ListenCounter.disabled = disabled;
	}

	/**
	 * Starts the background load only while the cache is still null; an extra task started before
	 * the first one finishes does nothing, because readCounts repeats the null check under its
	 * lock.
	 */
	public static void loadListenCounts(final Application application) {
		if (counts == null) {
			new ListenCountLoader().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, application);
		}
	}

	/**
	 * Initializes the listen count cache
	 */
	static synchronized void readCounts(Application application) {
		if (counts == null) {
			SharedPreferences pref = application.getSharedPreferences(
					"ListenCountPreferences", Context.MODE_PRIVATE);

			// The stored value alternates key and count, e.g. "abc19000:3:abc19001:1:" splits into
			// [abc19000, 3, abc19001, 1], since split drops trailing empty strings; an empty
			// preference gives [""], so the loop below runs zero times.
			String[] allListens = pref.getString("ListenCountPreferencesCounter", "").split(":");
			// Holds at most 50 day keys, so the least recently used days drop out and are not
			// written back on the next persist.
			counts = new ListenCountCache(50);

			if (AppEnvironment.isDevModeEnabled())
				Log.d("ListenCounter", "Reading listen counter");

			// Stepping by two with i < length - 1 reads only complete pairs, so a trailing key
			// without a count is skipped.
			for (int i = 0; i < allListens.length - 1; i += 2) {
				try {
					// A count that does not parse as an int drops only that pair and leaves the
					// rest of the load intact.
					counts.put(allListens[i], Integer.parseInt(allListens[i + 1]));

					if (AppEnvironment.isDevModeEnabled())
						Log.d("ListenCounter", "  " + allListens[i] + ": " + allListens[i + 1]);
				} catch (NumberFormatException e) {
					// ignored
				}
			}
		}
	}

	private static void persistCounts(Application application) {
		if (counts != null) {
			SharedPreferences pref = application.getSharedPreferences(
					"ListenCountPreferences", Context.MODE_PRIVATE);
			StringBuilder sb = new StringBuilder();
			// Iterates over a snapshot, so the live cache can be read while the keys are walked.
			Map<String, Integer> snapshot = counts.snapshot();

			if (AppEnvironment.isDevModeEnabled())
				Log.d("ListenCounter", "Persisting listen counter");

			for (String key : snapshot.keySet()) {
				if (AppEnvironment.isDevModeEnabled())
					Log.d("ListenCounter", "  " + key + ": " + String.valueOf(counts.get(key)));

				// Writes the same key:count: format that readCounts parses, including the trailing
				// colon.
				sb.append(key).append(":").append(counts.get(key)).append(":");
			}

			EditorCompat.applyPreferences(pref.edit().putString("ListenCountPreferencesCounter", sb.toString()));
		}
	}

	public static int getListenCount(final UmanoApplication application) {
		readCounts(application);
		String key = buildDayKey(application.getCurrentUser());
		// The cache built in readCounts creates zero for a missing key, so the null check only
		// matters for a cache of another type.
		Integer count = counts.get(key);
		if (count == null) count = 0;

		if (AppEnvironment.isDevModeEnabled())
			Log.d("ListenCounter", "Accessing listen count for " + key + ": " + count);

		return count;
	}

	/**
	 * Returns the new count and persists the entire cache on every increment, so a crash loses at
	 * most the increment in progress.
	 */
	public static int incrementListenCount(final UmanoApplication application) {
		readCounts(application);
		String key = buildDayKey(application.getCurrentUser());
		Integer count = counts.get(key);
		if (count == null) count = 0;
		counts.put(key, count + 1);

		if (AppEnvironment.isDevModeEnabled())
			Log.d("ListenCounter", "Incrementing listen count for " + key + ": " +
					(count + 1));

		persistCounts(application);
		return count + 1;
	}

	/**
	 * Checks run in order: disabled means not reached; missing defaults mean reached; a limit of 0
	 * means unlimited; a premium user is never limited; otherwise the limit is reached when count
	 * >= limit, e.g. limit 5 with count 5 gives true.
	 */
	public static boolean isListenLimitReached(final UmanoApplication application) {
		if (disabled) return false;
		if (application.getDefaults() == null) return true;
		if (application.getDefaults().getDailyClipLimit() == 0) return false;
		if (application.getCurrentUser() != null && application.getCurrentUser().isPremium()) return false;
		return getListenCount(application) >= application.getDefaults().getDailyClipLimit();
	}

	/**
	 * Appends to the user's Mongo id, or to an empty prefix when there is no user, a day number
	 * from local midnight's epoch millis; e.g. midnight at 1,641,600,000,000 ms gives
	 * (1,641,600,000,000 + 1) / 86,400,000 = 19000, the same for every call that local day.
	 */
	public static String buildDayKey(User user) {
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		return (user != null ? user.getMongoId() : "") +
				(today.getTimeInMillis() + 1) / 86400000L;
	}

	/**
	 * Truncating division gives whole seconds to the next local midnight, e.g. 30 when called at
	 * 23:59:30.
	 */
	public static long getSecondsUntilTomorrow() {
		Calendar today = Calendar.getInstance();
		today.add(Calendar.DATE, 1);
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		return (today.getTimeInMillis() - System.currentTimeMillis()) / 1000;
	}
}
