/*
 * Holds server-supplied app settings. fromJson parses them, and toString writes them back as a
 * JSON string with the same keys, so a saved config can be reparsed. Nine keys are mandatory, and
 * fromJson throws JSONException when one is missing. The optional keys have defaults: 7 referral
 * days, null grandfather days, subscription ids, set URL and market id, zero tempos and clip
 * limit, and the parse time as the fetch time. toString returns null instead of throwing if
 * serialization fails.
 */
package com.sothree.umano.data;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppConfig {

    private String latestVersion;
    private String minVersion;
    private int listenedTimeOffset;
    private String streamServerUrl;
    private String thumbnailsUrl;
    private String clipUrl;
    private String setUrl;
    private int maxPlaylistSize;
    private int maxCommentsLength;
    private String appName;
    private String[] subscriptionIds;
    /**
     * An Integer, so an absent value (null) differs from zero; toString omits the key when null.
     */
    private Integer premiumGrandfatherDays;
    /**
     * Milliseconds since the epoch.
     */
    private long lastNetworkFetchTime;
    private double tempo2x;
    private double tempo05x;
    private int dailyClipLimit;
    /**
     * Kept at 7 when "premium_referral_days" is absent.
     */
    private int premiumReferralDays = 7;
    /**
     * The store's package id of the app; optional.
     */
    private String marketId;

    public String getLatestVersion() {
        return latestVersion;
    }

    public String getMinVersion() {
        return minVersion;
    }

    public int getListenedTimeOffset() {
        return listenedTimeOffset;
    }

    public int getMaxPlaylistSize() {
        return maxPlaylistSize;
    }

    public int getMaxCommentsLength() {
        return maxCommentsLength;
    }

    public String getAppName() {
        return appName;
    }

    /**
     * Returns the stored array itself; it is null when the key was absent or the array empty.
     */
    public String[] getSubscriptionIds() {
        return subscriptionIds;
    }

    public long getLastNetworkFetchTime() {
        return lastNetworkFetchTime;
    }

    public int getPremiumReferralDays() {
        return premiumReferralDays;
    }

    public double get05xTempo() {
        return tempo05x;
    }

    public double get2xTempo() {
        return tempo2x;
    }

    public int getDailyClipLimit() {
        return dailyClipLimit;
    }

    public String getMarketId() {
        return marketId;
    }

    public static AppConfig fromJson(JSONObject json) throws JSONException {
        AppConfig config = new AppConfig();
        config.latestVersion = json.getString("latest_version");
        config.minVersion = json.getString("min_version");
        config.listenedTimeOffset = json.getInt("listened_time_offset");
        config.streamServerUrl = json.getString("stream_server_url");
        config.thumbnailsUrl = json.getString("thumbnails_url");
        config.clipUrl = json.getString("clip_url");
        if (json.has("set_url")) {
            config.setUrl = json.getString("set_url");
        }
        config.maxPlaylistSize = json.getInt("max_playlist_size");
        config.maxCommentsLength = json.getInt("max_comments_length");
        config.appName = json.getString("app_name");
        if (json.has("subscription_ids")) {
            JSONArray subscriptionsArray = json.getJSONArray("subscription_ids");
            // An empty array leaves subscriptionIds null, the same as an absent key.
            if (subscriptionsArray != null && subscriptionsArray.length() > 0) {
                config.subscriptionIds = new String[subscriptionsArray.length()];
                for (int i = 0; i < subscriptionsArray.length(); i++) {
                    config.subscriptionIds[i] = subscriptionsArray.getString(i);
                }
            }
        } else {
            config.subscriptionIds = null;
        }
        if (json.has("premium_referral_days")) {
            config.premiumReferralDays = json.getInt("premium_referral_days");
        }
        if (json.has("premium_grandfather_days")) {
            config.premiumGrandfatherDays = json.getInt("premium_grandfather_days");
        } else {
            config.premiumGrandfatherDays = null;
        }
        if (json.has("last_network_fetch_time")) {
            config.lastNetworkFetchTime = json.getLong("last_network_fetch_time");
        } else {
            // With no stored time, the config counts as fetched at parse time. toString always
            // writes the field, so a config parsed at time T, saved and reparsed later still
            // reports T.
            config.lastNetworkFetchTime = System.currentTimeMillis();
        }
        // Both tempos stay 0.0 when their keys are absent.
        if (json.has("05x_tempo")) {
            config.tempo05x = json.getDouble("05x_tempo");
        }
        if (json.has("2x_tempo")) {
            config.tempo2x = json.getDouble("2x_tempo");
        }
        if (json.has("daily_clip_limit")) {
            config.dailyClipLimit = json.getInt("daily_clip_limit");
        }
        if (json.has("market_id")) {
            config.marketId = json.getString("market_id");
        }
        return config;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("latest_version", latestVersion);
            json.put("min_version", minVersion);
            json.put("listened_time_offset", listenedTimeOffset);
            json.put("stream_server_url", streamServerUrl);
            json.put("thumbnails_url", thumbnailsUrl);
            json.put("clip_url", clipUrl);
            if (setUrl != null) {
                json.put("set_url", setUrl);
            }
            json.put("max_playlist_size", maxPlaylistSize);
            json.put("max_comments_length", maxCommentsLength);
            json.put("app_name", appName);
            if (subscriptionIds != null) {
                // Arrays.asList wraps the array as a List so the JSONArray constructor that takes
                // a collection can be used.
                List<String> subscriptionsList = Arrays.asList(subscriptionIds);
                json.put("subscription_ids", new JSONArray(subscriptionsList));
            }
            json.put("last_network_fetch_time", lastNetworkFetchTime);
            json.put("premium_referral_days", premiumReferralDays);
            if (premiumGrandfatherDays != null) {
                json.put("premium_grandfather_days", premiumGrandfatherDays);
            }
            // The tempos and the clip limit are always written, so absent values come back as
            // explicit 0.0 and 0, the same as the defaults.
            json.put("05x_tempo", tempo05x);
            json.put("2x_tempo", tempo2x);
            json.put("daily_clip_limit", dailyClipLimit);
            if (marketId != null) {
                json.put("market_id", marketId);
            }
        } catch (JSONException e) {
            return null;
        }
        return json.toString();
    }
}
