/*
 * Models a user account that is parsed from JSON with fromJson and written back with toJson.
 * fromJson treats almost every key as optional and keeps defaults for missing ones, while toJson
 * leaves out nullable fields that are null. writeToParcel stores only the JSON text, so a field
 * survives parceling only if toJson writes it. Two users are equal by user id when both have one,
 * otherwise by mongo id. lastNetworkFetchTime drives the 30-minute needsRefresh check.
 */
package com.sothree.umano.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sothree.umano.util.FormatUtils;

public class User implements Parcelable {
    private String mongoId;
    private String profileId;
    private String userId;
    private String gaiaId;
    private String name;
    private String email;
    /**
     * 0 means no gender was given; toJson omits the key at 0, so fromJson leaves the default 0 on
     * a round trip.
     */
    private int gender = 0;
    private String group;
    private String photoUrl;
    private boolean premium;
    private Date premiumSince;
    private Date premiumUntil;
    private boolean premiumTrialCompleted;
    private String referralCode;
    private boolean dailyPushes = false;
    private boolean friendPushes = false;
    private boolean commentPushes = false;
    private boolean facebookPosts = false;
    private boolean warmWelcomeCompleted = false;
    private boolean summaryAutoAddPlaylist = false;
    private boolean summaryPushes = false;
    private boolean votesPushes = false;
    private boolean playlistAddToBottom = false;
    private boolean disableDailyClipLimit = false;
    /**
     * Final and filled only by fromJson appending entries; isAdmin looks for the exact string
     * "admin".
     */
    private final List<String> roles = new ArrayList<>();
    private String description;
    private String website;
    private int clips = 0;
    private int listens = 0;
    private int likes = 0;
    private boolean author;
    private String message;
    private SocialNetwork target;
    /**
     * Epoch milliseconds of the last server fetch. fromJson sets it to the current time when the
     * key is absent, and invalidateFetchTime sets it to 1 to force a refresh.
     */
    private long lastNetworkFetchTime;

    /**
     * Returns the mongo id of the user.
     */
    public String getMongoId() {
        return mongoId;
    }

    /**
     * Returns the profile id of the user.
     */
    public String getProfileId() {
        return profileId;
    }

    /**
     * Returns the gaia id of the user.
     */
    public String getGaiaId() {
        return gaiaId;
    }

    /**
     * Indicates if the user has a user id.
     */
    public boolean hasUserId() {
        // The string "0" counts as no id, the same as null or empty: "0" gives false and "12"
        // gives true.
        return userId != null && userId.length() != 0 && !userId.equals("0");
    }

    /**
     * Indicates if the user has a gaia id.
     */
    public boolean hasGaiaId() {
        return gaiaId != null && gaiaId.length() != 0 && !gaiaId.equals("0");
    }

    /**
     * Returns if the user is an administrator.
     */
    public boolean isAdmin() {
        return roles != null && roles.contains("admin");
    }

    /**
     * Returns true if the user is a premium user.
     */
    public boolean isPremium() {
        return premium;
    }

    /**
     * Returns true if the user has e-mail registered.
     */
    public boolean hasEmail() {
        return !TextUtils.isEmpty(email);
    }

    /**
     * Returns the name of the user.
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the name of the user.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the first name of the user.
     */
    public String getFirstName() {
        if (name == null) {
            return null;
        }

        // Splits on single spaces and returns the first token only when there is more than one.
        // For example, "Ada Lovelace" gives "Ada", and "Ada" is returned whole.
        final String[] nameSplit = name.split(" ");
        if (nameSplit.length > 1) {
            return nameSplit[0];
        }

        return name;
    }

    /**
     * Returns the email of the user or the default email if there is none.
     */
    public String getEmailOrAnonymous() {
        return email == null ? "anonymous@app.example" : email;
    }

    public int getGender() {
        return gender;
    }

    public String getGroup() {
        return group;
    }

    public boolean isDailyPushes() {
        return dailyPushes;
    }

    public boolean isFacebookPosts() {
        return facebookPosts;
    }

    public boolean isFriendPushes() {
        return friendPushes;
    }

    public boolean isCommentPushes() {
        return commentPushes;
    }

    public boolean isWarmWelcomeCompleted() {
        return warmWelcomeCompleted;
    }

    public boolean isSummaryAutoAddPlaylist() {
        return summaryAutoAddPlaylist;
    }

    public boolean isSummaryPushes() {
        return summaryPushes;
    }

    public boolean isVotesPushes() {
        return votesPushes;
    }

    public boolean isPlaylistAddToBottom() {
        return playlistAddToBottom;
    }

    public void setDailyPushes(boolean dailyPushes) {
        this.dailyPushes = dailyPushes;
    }

    public void setFacebookPosts(boolean facebookPosts) {
        this.facebookPosts = facebookPosts;
    }

    public void setFriendPushes(boolean friendPushes) {
        this.friendPushes = friendPushes;
    }

    public void setCommentPushes(boolean commentPushes) {
        this.commentPushes = commentPushes;
    }

    public void setSummaryPushes(boolean summaryPushes) {
        this.summaryPushes = summaryPushes;
    }

    public void setVotesPushes(boolean votesPushes) {
        this.votesPushes = votesPushes;
    }

    public void setPlaylistAddToBottom(boolean playlistAddToBottom) {
        this.playlistAddToBottom = playlistAddToBottom;
    }

    public String getDescription() {
        return description;
    }

    public String getWebsite() {
        return website;
    }

    public int getListens() {
        return listens;
    }

    public void incrementListens() {
        listens++;
    }

    public String getImageUrl() {
        // Uses the proxy URL built from mongoId when photoUrl is missing or does not start with
        // "http". For example, mongoId "abc" with photoUrl "/p.png" gives the proxy URL for abc.
        // Without a mongoId, photoUrl is returned as is, even when it is null.
        return mongoId != null && (photoUrl == null || photoUrl.indexOf("http") != 0) ?
                "https://app.example/user/" + mongoId + "/image?proxy=1" : photoUrl;
    }

    public boolean isAuthor() {
        return author;
    }

    public Date getPremiumSince() {
        return premiumSince;
    }

    public Date getPremiumUntil() {
        return premiumUntil;
    }

    public String getReferralCode() {
        return referralCode;
    }

    /**
     * Returns a new instance of a user from the given jsonObject.
     *
     * @param jsonObject The JSON representation of the user object.
     * @return A user with the data from the given json object assigned.
     * @throws JSONException If a required value is missing or has the wrong type.
     */
    public static User fromJson(JSONObject jsonObject) throws JSONException {
        // Each key is read only after has() confirms it is present, because the getters throw
        // JSONException on a missing key. Any throw not caught below aborts the whole parse.
        final User user = new User();

        // Assign user data
        if (jsonObject.has("_id")) {
            user.mongoId = jsonObject.getString("_id");
        }

        if (jsonObject.has("pid")) {
            user.profileId = jsonObject.getString("pid");
        }

        if (jsonObject.has("id")) {
            // "id" takes precedence, and "facebook_id" is used only when "id" is absent.
            user.userId = jsonObject.getString("id");
        } else if (jsonObject.has("facebook_id")) {
            // Fall back to the facebook id
            user.userId = jsonObject.getString("facebook_id");
        }

        if (jsonObject.has("gaia_id")) {
            user.gaiaId = jsonObject.getString("gaia_id");
        }

        if (jsonObject.has("name")) {
            user.name = jsonObject.getString("name");
        }

        if (jsonObject.has("email")) {
            user.email = jsonObject.getString("email");
        }

        if (jsonObject.has("photo_url")) {
            user.photoUrl = jsonObject.getString("photo_url");
        }

        if (jsonObject.has("gender")) {
            try {
                // A gender that cannot be read as an int leaves the default 0 instead of failing
                // the whole parse.
                user.gender = jsonObject.getInt("gender");
            } catch (JSONException ex) {
                // Do nothing
            }
        }

        if (jsonObject.has("group")) {
            user.group = jsonObject.getString("group");
        }

        if (jsonObject.has("premium")) {
            // getBoolean throws JSONException when the value cannot be read as a boolean, which
            // fails the whole parse.
            user.premium = jsonObject.getBoolean("premium");
        } else {
            user.premium = false;
        }

        if (jsonObject.has("premium_since")) {
            try {
                // A date string that FormatUtils' UTC format cannot parse becomes null rather than
                // failing the parse.
                user.premiumSince = FormatUtils.getUtcDateFormat().parse(
                        jsonObject.getString("premium_since"));
            } catch (ParseException e) {
                user.premiumSince = null;
            }
        } else {
            user.premiumSince = null;
        }

        if (jsonObject.has("premium_until")) {
            try {
                user.premiumUntil = FormatUtils.getUtcDateFormat().parse(
                        jsonObject.getString("premium_until"));
            } catch (ParseException e) {
                user.premiumUntil = null;
            }
        } else {
            user.premiumUntil = null;
        }

        if (jsonObject.has("premium_trial_completed")) {
            user.premiumTrialCompleted = jsonObject.getBoolean("premium_trial_completed");
        } else {
            user.premiumTrialCompleted = false;
        }

        if (jsonObject.has("settings")) {
            final JSONObject settings = jsonObject.getJSONObject("settings");
            // Inside settings, daily_pushes and friend_pushes are required, and missing either one
            // throws. comment_pushes and votes_pushes default to true when absent, while the other
            // optional flags stay false.
            user.dailyPushes = settings.getBoolean("daily_pushes");
            user.friendPushes = settings.getBoolean("friend_pushes");
            if (settings.has("comment_pushes")) {
                user.commentPushes = settings.getBoolean("comment_pushes");
            } else {
                user.commentPushes = true; // set as the default in case this is not sent
            }
            if (settings.has("facebook_posts")) {
                user.facebookPosts = settings.getBoolean("facebook_posts");
            }
            if (settings.has("warm_welcome_completed")) {
                user.warmWelcomeCompleted = settings.getBoolean("warm_welcome_completed");
            }
            if (settings.has("summary_auto_add_playlist")) {
                user.summaryAutoAddPlaylist = settings.getBoolean("summary_auto_add_playlist");
            }
            if (settings.has("summary_pushes")) {
                user.summaryPushes = settings.getBoolean("summary_pushes");
            }
            if (settings.has("votes_pushes")) {
                user.votesPushes = settings.getBoolean("votes_pushes");
            } else {
                user.votesPushes = true; // set as the default in case this is not sent
            }
            if (settings.has("playlist_add_to_bottom")) {
                user.playlistAddToBottom = settings.getBoolean("playlist_add_to_bottom");
            }
        }

        if (jsonObject.has("description")) {
            user.description = jsonObject.getString("description");
        }

        if (jsonObject.has("website")) {
            user.website = jsonObject.getString("website");
        }

        if (jsonObject.has("clips")) {
            user.clips = jsonObject.getInt("clips");
        }

        if (jsonObject.has("listens")) {
            user.listens = jsonObject.getInt("listens");
        }

        if (jsonObject.has("likes")) {
            user.likes = jsonObject.getInt("likes");
        }

        if (jsonObject.has("message")) {
            user.message = jsonObject.getString("message");
        }

        if (jsonObject.has("target")) {
            try {
                // The value is upper-cased with Locale.ROOT and matched against the SocialNetwork
                // constant names. A value with no matching constant sets target to null instead of
                // failing the parse.
                user.target = SocialNetwork.valueOf(jsonObject.getString("target").toUpperCase(
                        Locale.ROOT));
            } catch (IllegalArgumentException e) {
                user.target = null;
            }
        }

        if (jsonObject.has("last_network_fetch_time")) {
            user.lastNetworkFetchTime = jsonObject.getLong("last_network_fetch_time");
        } else {
            // A missing fetch time is treated as a fetch happening now, so needsRefresh stays
            // false for the next 30 minutes.
            user.lastNetworkFetchTime = System.currentTimeMillis();
        }

        if (jsonObject.has("roles")) {
            final JSONArray roles = jsonObject.getJSONArray("roles");
            for (int i = 0; i < roles.length(); i++) {
                // Entries are appended to the final roles list, and each element must be readable
                // as a string or the parse fails.
                user.roles.add(roles.getString(i));
            }
        }

        if (jsonObject.has("referral_code")) {
            user.referralCode = jsonObject.getString("referral_code");
        }

        if (jsonObject.has("disable_daily_clip_limit")) {
            user.disableDailyClipLimit = jsonObject.getBoolean("disable_daily_clip_limit");
        } else {
            user.disableDailyClipLimit = false;
        }

        if (jsonObject.has("author")) {
            user.author = jsonObject.getBoolean("author");
        }

        return user;
    }

    /**
     * Returns a JSON representation of the user object.
     */
    public JSONObject toJson() {
        // Any JSONException from a put makes this method return null, so toString and
        // writeToParcel must handle a null result.
        final JSONObject object = new JSONObject();

        try {
            if (mongoId != null) {
                object.put("_id", mongoId);
            }

            if (profileId != null) {
                object.put("pid", profileId);
            }

            // org.json's put with a null value removes the key, so a null userId or name is simply
            // left out.
            object.put("id", userId);

            if (gaiaId != null) {
                object.put("gaia_id", gaiaId);
            }

            object.put("name", this.name);

            if (email != null) {
                object.put("email", email);
            }

            if (photoUrl != null) {
                object.put("photo_url", photoUrl);
            }

            object.put("premium", premium);

            if (premiumSince != null) {
                object.put("premium_since",
                        FormatUtils.getUtcDateFormat().format(premiumSince));
            }

            if (premiumUntil != null) {
                object.put("premium_until",
                        FormatUtils.getUtcDateFormat().format(premiumUntil));
            }

            object.put("premium_trial_completed", premiumTrialCompleted);

            // Gender is written only when nonzero, which matches the 0 default in fromJson.
            if (gender != 0) {
                object.put("gender", gender);
            }

            if (group != null) {
                object.put("group", group);
            }

            // The settings object is always written in full, so the required daily_pushes and
            // friend_pushes keys are present whenever fromJson reads this output.
            final JSONObject settings = new JSONObject();
            settings.put("daily_pushes", dailyPushes);
            settings.put("friend_pushes", friendPushes);
            settings.put("comment_pushes", commentPushes);
            settings.put("facebook_posts", facebookPosts);
            settings.put("warm_welcome_completed", warmWelcomeCompleted);
            settings.put("summary_auto_add_playlist", summaryAutoAddPlaylist);
            settings.put("summary_pushes", summaryPushes);
            settings.put("votes_pushes", votesPushes);
            settings.put("playlist_add_to_bottom", playlistAddToBottom);
            object.put("settings", settings);

            if (description != null) {
                object.put("description", description);
            }

            if (website != null) {
                object.put("website", website);
            }

            object.put("clips", clips);
            object.put("listens", listens);
            object.put("likes", likes);

            if (message != null) {
                object.put("message", message);
            }

            if (target != null) {
                // The name is written lower-case, and fromJson upper-cases it again before calling
                // valueOf.
                object.put("target", target.toString().toLowerCase(Locale.getDefault()));
            }

            // An empty roles list writes no key, and fromJson then leaves the list empty.
            if (roles != null && !roles.isEmpty()) {
                final JSONArray roles = new JSONArray();
                for (String role : this.roles) {
                    roles.put(role);
                }
                object.put("roles", roles);
            }

            object.put("disable_daily_clip_limit", disableDailyClipLimit);

            if (referralCode != null) {
                object.put("referral_code", referralCode);
            }

            // The fetch time is written so a stored user keeps its real age across a save and
            // reload, instead of fromJson resetting it to now.
            object.put("last_network_fetch_time", lastNetworkFetchTime);

            object.put("author", author);

        } catch (JSONException e) {
            return null;
        }

        return object;
    }

    @Override
    public String toString() {
        final JSONObject jsonObject = toJson();
        return jsonObject != null ? jsonObject.toString() : null;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof User) {
            final User user = (User)o;
            // User ids are compared only when both sides have a non-"0" id; otherwise equality
            // falls back to mongoId. For example, a user with id "12" and mongo "m1" equals a user
            // with no id and mongo "m1".
            if (hasUserId() && user.hasUserId()) {
                return userId.equals(user.userId);
            } else {
                return mongoId != null && mongoId.equals(user.mongoId);
            }
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Users can match by either id, so neither id can feed the hash; a constant keeps equal
        // users together.
        return 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel holds a single string, the JSON text; if toJson returns null, nothing is
        // written.
        final JSONObject j = toJson();
        if (j != null) {
            dest.writeString(j.toString());
        }
    }

    /**
     * Returns true if the last fetch from the server is more than 30 minutes old.
     */
    public boolean needsRefresh() {
        // 30 * 60 * 1000 = 1,800,000 ms. For example, a fetch 31 minutes ago returns true, and one
        // 29 minutes ago returns false.
        return (System.currentTimeMillis() - lastNetworkFetchTime) > (30 * 60 * 1000);
    }

    /**
     * Marks the data as stale so that it is fetched again.
     */
    public void invalidateFetchTime() {
        // A time 1 ms after the epoch is far more than 30 minutes old, so needsRefresh returns
        // true until the next fetch sets a new time.
        lastNetworkFetchTime = 1;
    }

    public static final Parcelable.Creator<User> CREATOR =  new UserCreator();

    public static String getImageUrlForId(String userId) {
        final User user = new User();
        user.mongoId = userId;
        return user.getImageUrl();
    }
}
