/*
 * Keeps users, channels, clips, comments, purchases and sent mail in in-memory maps and answers
 * each API call from them. The constructor fills a starting catalogue first. answer() matches the
 * call's fixed paths, then its path segments, and hands off to a handler that reads or changes
 * those maps. Each handler either returns the envelope built by ok() or obj(), or throws ApiError
 * with a code and a message. Lists go through page(), which leaves out the ids already listed in
 * the call's "sent" cursor. answer() and the other synchronized entry points share this object's
 * lock, so calls run one at a time.
 */
package backend;

import com.android.vending.billing.InAppBillingStandIn;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the backend stand-in (see BackendServer): the server's state, kept in memory, and the
 * answers of the app's API computed from it. Every answer is the app's envelope
 * {"error": 0, "data": ..., "continue"?, "data_version"?} or an ApiError.
 */
final class BackendState {
    static final int PAGE = 10;
    static final double SLOW_TEMPO = 0.75, FAST_TEMPO = 1.5;
    static final int LISTENED_SECONDS = 30, MAX_COMMENT_LENGTH = 500;
    static final List<String> SKUS = Arrays.asList("premium_monthly");
    static final String[] SETTINGS = {"daily_pushes", "friend_pushes", "comment_pushes", "votes_pushes",
            "facebook_posts", "warm_welcome_completed", "summary_auto_add_playlist", "summary_pushes",
            "playlist_add_to_bottom"};

    /** An answer with a positive error code; the message is shown to the user as it is. */
    static final class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static final class User {
        final String id;
        String email, password, name = "", pid, facebookId, gaiaId, description = "", website = "", referralCode;
        int gender, invites, dataVersion = 1, photoVersion;
        boolean author, premium, admin;
        Long premiumSince;
        byte[] photo;
        final Map<String, Boolean> settings = new LinkedHashMap<>();
        final Set<String> deviceTokens = new HashSet<>(), friends = new HashSet<>(), subscriptions = new LinkedHashSet<>(),
                skips = new HashSet<>(), shares = new HashSet<>();
        /** Clip id to {longest listen in seconds, time of the last listen}. */
        final Map<String, long[]> listens = new HashMap<>();
        /** Clip id to the time of the like. */
        final Map<String, Long> likes = new HashMap<>();
        List<String> playlist = new ArrayList<>();
        final List<Alert> alerts = new ArrayList<>();

        User(String id) {
            this.id = id;
        }
    }

    static final class Channel {
        final String id, name, label, description;

        Channel(String id, String name, String label, String description) {
            this.id = id;
            this.name = name;
            this.label = label;
            this.description = description;
        }
    }

    static final class Clip {
        final String id;
        String name, description = "", author, sourceUrl, channelId, recordedBy, status = "OK", tags = "";
        long recorded;
        int length;

        Clip(String id) {
            this.id = id;
        }
    }

    static final class Comment {
        String id, clipId, userId, replyUserId, message;
        int time;
        long posted;
        boolean deleted;
        final Set<String> flaggers = new HashSet<>();
    }

    static final class Alert {
        String type, message, friendId, clipId;
        boolean unread = true;
        long created = System.currentTimeMillis();
    }

    final String base;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Channel> channels = new LinkedHashMap<>();
    private final Map<String, Clip> clips = new LinkedHashMap<>();
    private final Map<String, Comment> comments = new LinkedHashMap<>();
    /** Purchase token to the id of the user who recorded it. */
    private final Map<String, String> purchases = new HashMap<>();
    /** The mail the server "sends" (new passwords), last one per address. */
    private final Map<String, String> outbox = new HashMap<>();
    private final Random random = new Random();
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    private int lastId;

    BackendState(String base) {
        this.base = base;
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        seed();
    }

    /** The starting catalogue: four channels, three clips each, read by two narrators. */
    private void seed() {
        User nora = newUser(), sam = newUser();
        nora.name = "Nora Reed";
        nora.pid = "nora";
        sam.name = "Sam Hale";
        sam.pid = "sam";
        nora.author = sam.author = true;
        // The staff account: its admin role opens the app's admin settings.
        User staff = newUser();
        staff.name = "Clips Staff";
        staff.email = "staff@clips.example";
        staff.password = hash(staff, "staff-secret");
        staff.admin = true;
        String[][] catalogue = {
                {"Morning Briefing", "news", "The day's main stories, read aloud.",
                        "City council approves new bike lanes", "Rail strike ends after two days",
                        "Library extends its weekend hours"},
                {"Tech Weekly", "technology", "Gadgets, software and the people who make them.",
                        "Phone makers turn to repairable designs", "A look inside a quiet data centre",
                        "Why your password manager matters"},
                {"Science Desk", "science", "New findings, plainly explained.",
                        "Bees that count to four", "A comet returns after 70 years",
                        "What sleep does for memory"},
                {"Business Review", "business", "Markets, companies and work.",
                        "Small shops try four-day weeks", "Coffee prices climb again",
                        "The return of the corner bakery"}};
        long now = System.currentTimeMillis();
        int n = 0;
        for (int i = 0; i < catalogue.length; i++) {
            String[] entry = catalogue[i];
            Channel channel = new Channel(String.format(Locale.US, "c%02d", i + 1), entry[0], entry[1], entry[2]);
            channels.put(channel.id, channel);
            for (int j = 3; j < entry.length; j++, n++) {
                Clip clip = new Clip(String.format(Locale.US, "a%03d", n + 1));
                clip.name = entry[j];
                clip.description = "A narrated article: " + entry[j] + ".";
                clip.author = "Staff writer";
                clip.sourceUrl = base + "/article/" + clip.id;
                clip.channelId = channel.id;
                clip.recordedBy = (n % 2 == 0 ? nora : sam).id;
                clip.recorded = now - (n + 1) * 3_600_000L;
                clip.length = 60 + 30 * (n % 5);
                clip.tags = entry[1];
                clips.put(clip.id, clip);
            }
        }
    }

    // ---------------------------------------------------------------- the API

    synchronized JSONObject answer(BackendServer.Call call) {
        User me = call.userId == null ? null : users.get(call.userId);
        boolean post = "POST".equals(call.method);
        switch (call.path) {
            case "/v1/defaults":
                return ok(defaults());
            case "/v2/user":
                return post ? register(call) : ok(full(need(me)));
            case "/v2/users/login":
                return login(call);
            case "/v2/users/logout":
                if (me != null) me.deviceTokens.remove(call.get("device_token"));
                return ok(null);
            case "/v2/users/reset_password":
                return resetPassword(call);
            case "/v2/users/facebook_friends":
                if (me != null) {
                    me.friends.clear();
                    me.friends.addAll(Arrays.asList(call.get("add", "").split(",")));
                }
                return ok(null);
            case "/v2/users/subscribe":
                return subscribe(call, need(me));
            case "/v2/users/actions":
                return actions(call, need(me));
            case "/v2/users/redeem_code":
                return redeem(call, me);
            case "/v2/users/record_invites":
                need(me).invites++;
                return ok(full(me));
            case "/v2/clips":
                return ok(array(Arrays.stream(call.get("ids", "").split(",")).map(clips::get)
                        .filter(clip -> clip != null).collect(Collectors.toList()), clip -> clip(clip, me)));
            case "/v2/clips/recent":
                return page(call, recent(me), clip -> clip(clip, me));
            case "/v2/clips/recommended":
                return page(call, recommended(me), clip -> recommendedClip(clip, me));
            case "/v2/clips/popular":
                return page(call, sorted(published(), popularity()), clip -> clip(clip, me));
            case "/v2/clips/search":
                return page(call, search(call.get("query", "")), clip -> clip(clip, me));
            case "/v2/clips/listens":
                return page(call, listened(me), clip -> clip(clip, me));
            case "/v2/clip":
                return submit(call, need(me));
            case "/v2/channels":
                return page(call, searchChannels(call), id -> channel(id, me));
            case "/v2/channels/popular":
                return page(call, sorted(new ArrayList<>(channels.keySet()),
                        Comparator.comparingInt(id -> -subscribers(id).size())), id -> channel(id, me));
            case "/v2/channels/onboarding":
                return call.json != null ? bulkSubscribe(call, need(me)) : ok(array(channels.keySet(), id -> channel(id, me)));
            case "/v2/channel/self/subscribed":
                return page(call, me == null ? new ArrayList<>() : new ArrayList<>(me.subscriptions), id -> channel(id, me));
            case "/v2/notifications":
                return ok(array(me == null ? new ArrayList<Alert>() : me.alerts.subList(0, Math.min(50, me.alerts.size())), this::alert));
            case "/v2/notifications/clear":
                if (me != null) me.alerts.forEach(alert -> alert.unread = false);
                return ok(null);
        }
        String[] seg = call.segments;
        int n = seg.length;
        if (n >= 3 && seg[1].equals("user")) {
            User user = user(seg[2]);
            if (n == 3 && seg[0].equals("v2")) return post ? update(call, user, me) : ok(profile(user));
            if (n == 4 && seg[3].equals("sync_playlist")) return syncPlaylist(call, user);
            if (n == 4 && seg[3].equals("clips")) return page(call, sorted(published().stream()
                    .filter(clip -> user.id.equals(clip.recordedBy)).collect(Collectors.toList()), newest()), clip -> clip(clip, me));
            if (n == 4 && seg[3].equals("likes")) return page(call, liked(user), clip -> clip(clip, me));
        }
        if (n >= 3 && seg[1].equals("clip")) {
            Clip clip = clips.get(seg[2]);
            if (clip == null) throw new ApiError(404, "This clip doesn't exist.");
            if (n == 3) return ok(clip(clip, me));
            if (n == 4 && seg[3].equals("comments")) return comments(call, clip, me);
            if (n == 4 && seg[3].equals("followups")) return page(call, users.values().stream()
                    .filter(user -> user.listens.containsKey(clip.id)).map(user -> "u" + user.id)
                    .collect(Collectors.toList()), id -> channel(id, me));
            if (n == 6 && seg[3].equals("comment")) return changeComment(clip, seg[4], seg[5], need(me));
        }
        if (n >= 3 && seg[1].equals("channel")) {
            String id = seg[2];
            if (channel(id, me) == null) throw new ApiError(404, "This channel doesn't exist.");
            if (n == 3) return call.get("action") != null ? subscribeChannel(need(me), id, call.get("action")) : ok(channel(id, me));
            if (n == 4 && seg[3].equals("clips")) return page(call, channelClips(id, "popular".equals(call.get("sort"))),
                    clip -> clip(clip, me));
            if (n == 4 && seg[3].equals("subscribers")) return page(call, subscribers(id).stream()
                    .map(user -> "u" + user.id).collect(Collectors.toList()), channelId -> channel(channelId, me));
        }
        throw new ApiError(404, "Not found.");
    }

    private JSONObject defaults() {
        return obj("latest_version", "1.0", "min_version", "1.0", "listened_time_offset", LISTENED_SECONDS,
                "stream_server_url", base + "/audio/", "thumbnails_url", base + "/clip/", "clip_url", base + "/clip/",
                "max_playlist_size", 50, "max_comments_length", MAX_COMMENT_LENGTH, "app_name", "Clips",
                "subscription_ids", new JSONArray(SKUS), "05x_tempo", SLOW_TEMPO, "2x_tempo", FAST_TEMPO,
                "daily_clip_limit", 10, "market_id", "com.sothree.umano");
    }

    // ---------------------------------------------------------------- users

    private JSONObject register(BackendServer.Call call) {
        // No referral code grants anything here, so every one is refused.
        if (!blank(call.get("referral_code"))) throw new ApiError(606, "This referral code is not valid.");
        String facebookId = call.get("facebook_id"), gaiaId = call.get("gaia_id");
        String email = blank(call.get("email")) ? null : call.get("email").trim().toLowerCase(Locale.US);
        User user;
        if (facebookId != null || gaiaId != null) {
            user = find(u -> facebookId != null ? facebookId.equals(u.facebookId) : gaiaId.equals(u.gaiaId));
            if (user == null && email != null) user = find(u -> email.equals(u.email));
            if (user == null) user = upgradeOrNew(call);
            if (email != null && user.email == null && find(u -> email.equals(u.email)) == null) user.email = email;
            if (facebookId != null) user.facebookId = facebookId;
            else user.gaiaId = gaiaId;
            String joined = (blank(call.get("name")) ? "A friend" : call.get("name")) + " joined.";
            for (User friend : users.values()) if (friend.friends.contains(facebookId)) notify(friend, "FACEBOOK_FRIEND_JOIN", joined, user, null);
        } else if (email != null || call.get("password") != null) {
            checkEmail(email, null);
            if (blank(call.get("password"))) throw new ApiError(400, "Please enter a password.");
            checkUsername(call.get("pid"), null);
            user = upgradeOrNew(call);
            user.email = email;
            user.password = hash(user, call.get("password"));
        } else {
            user = newUser();
        }
        if (!blank(call.get("name"))) user.name = call.get("name").trim();
        if (!blank(call.get("pid"))) user.pid = call.get("pid").trim();
        if (call.get("gender") != null) user.gender = number(call.get("gender"), 0);
        if (call.get("device_token") != null) user.deviceTokens.add(call.get("device_token"));
        if (call.image != null) setPhoto(user, call.image);
        return ok(full(user));
    }

    /** The anonymous account named by upgrade_user_id keeps its id and history; else a new account. */
    private User upgradeOrNew(BackendServer.Call call) {
        User old = users.get(call.get("upgrade_user_id", ""));
        return old != null && old.email == null && old.facebookId == null && old.gaiaId == null ? old : newUser();
    }

    private User newUser() {
        User user = new User(newId());
        for (String key : SETTINGS) {
            user.settings.put(key, !key.equals("facebook_posts") && !key.equals("warm_welcome_completed")
                    && !key.equals("summary_auto_add_playlist") && !key.equals("playlist_add_to_bottom"));
        }
        // Shown in the invite text; like every code, it is refused when redeemed.
        do {
            user.referralCode = Integer.toString(100_000 + random.nextInt(900_000), 36).toUpperCase(Locale.US);
        } while (find(u -> user.referralCode.equals(u.referralCode)) != null);
        users.put(user.id, user);
        return user;
    }

    private JSONObject login(BackendServer.Call call) {
        User user;
        if (call.get("facebook_id") != null || call.get("gaia_id") != null) {
            user = find(u -> call.get("facebook_id") != null ? call.get("facebook_id").equals(u.facebookId)
                    : call.get("gaia_id").equals(u.gaiaId));
            if (user == null) throw new ApiError(404, "No account is linked to this sign-in.");
            if (call.get("gender") != null) user.gender = number(call.get("gender"), 0);
        } else {
            String email = call.get("email", "").trim().toLowerCase(Locale.US);
            user = find(u -> email.equals(u.email));
            if (user == null || user.password == null || !user.password.equals(hash(user, call.get("password", "")))) {
                throw new ApiError(401, "The email or password is incorrect.");
            }
        }
        if (call.get("device_token") != null) user.deviceTokens.add(call.get("device_token"));
        return ok(full(user));
    }

    private JSONObject resetPassword(BackendServer.Call call) {
        String email = call.get("email", "").trim().toLowerCase(Locale.US);
        User user = find(u -> email.equals(u.email));
        if (user == null) throw new ApiError(404, "There is no account with this email address.");
        String password = Long.toString(Math.abs(random.nextLong()), 36).substring(0, 8);
        user.password = hash(user, password);
        outbox.put(email, "Your new password is " + password);
        return ok(null);
    }

    /** The last mail "sent" to this address, or null: the server has no mail, so tests read it here. */
    synchronized String mailTo(String email) {
        return outbox.get(email.toLowerCase(Locale.US));
    }

    synchronized Set<String> deviceTokens(String userId) {
        User user = users.get(userId);
        return user == null ? new HashSet<>() : new HashSet<>(user.deviceTokens);
    }

    synchronized int invitesOf(String email) {
        User user = find(u -> email.equalsIgnoreCase(u.email));
        return user == null ? 0 : user.invites;
    }

    private JSONObject update(BackendServer.Call call, User user, User me) {
        if (user != me) throw new ApiError(403, "You can only change your own account.");
        if (call.get("name") != null) user.name = call.get("name").trim();
        if (call.get("website") != null) user.website = call.get("website").trim();
        if (call.get("description") != null) user.description = call.get("description").trim();
        if (!blank(call.get("pid"))) {
            checkUsername(call.get("pid"), user);
            user.pid = call.get("pid").trim();
        }
        if (!blank(call.get("email"))) {
            String email = call.get("email").trim().toLowerCase(Locale.US);
            checkEmail(email, user);
            user.email = email;
        }
        if (!blank(call.get("password"))) user.password = hash(user, call.get("password"));
        if (call.get("device_token") != null) user.deviceTokens.add(call.get("device_token"));
        if (call.get("id") != null) user.facebookId = "0".equals(call.get("id")) ? null : call.get("id");
        if (call.get("gaia_id") != null) user.gaiaId = "0".equals(call.get("gaia_id")) ? null : call.get("gaia_id");
        for (String key : SETTINGS) {
            if (call.get(key) != null) user.settings.put(key, "1".equals(call.get(key)) || "true".equals(call.get(key)));
        }
        if (call.image != null) setPhoto(user, call.image);
        return ok(full(user));
    }

    private void checkEmail(String email, User owner) {
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new ApiError(400, "Please enter a valid email address.");
        }
        User other = find(u -> email.equals(u.email));
        if (other != null && other != owner) throw new ApiError(409, "An account with this email address already exists.");
    }

    private void checkUsername(String pid, User owner) {
        if (blank(pid)) return;
        User other = find(u -> pid.trim().equalsIgnoreCase(u.pid));
        if (other != null && other != owner) throw new ApiError(409, "This username is taken.");
    }

    private void setPhoto(User user, byte[] photo) {
        user.photo = photo;
        user.photoVersion++;
    }

    synchronized byte[] photo(String userId) {
        User user = users.get(userId);
        return user == null ? null : user.photo;
    }

    private JSONObject subscribe(BackendServer.Call call, User user) {
        String data = call.get("purchase_data");
        JSONObject purchase;
        try {
            purchase = new JSONObject(data == null ? "" : data);
        } catch (JSONException e) {
            throw new ApiError(400, "The purchase could not be read.");
        }
        String token = purchase.optString("purchaseToken");
        // Only a purchase that the store (its stand-in) reports as paid makes a subscription.
        if (!SKUS.contains(purchase.optString("productId")) || token.isEmpty()
                || !InAppBillingStandIn.isRecordedPurchase(data)) {
            throw new ApiError(400, "The purchase could not be verified.");
        }
        // The app puts the buying user's id in the purchase's payload; another account's purchase is refused.
        if (!user.id.equals(purchase.optString("developerPayload"))) {
            throw new ApiError(403, "This purchase belongs to another account.");
        }
        String owner = purchases.putIfAbsent(token, user.id);
        if (owner != null && !owner.equals(user.id)) throw new ApiError(403, "This purchase belongs to another account.");
        if (!user.premium) user.premiumSince = System.currentTimeMillis();
        user.premium = true;
        return ok(full(user));
    }

    private JSONObject redeem(BackendServer.Call call, User me) {
        String code = call.get("code", "").trim();
        User owner = find(u -> code.equalsIgnoreCase(u.referralCode));
        if (me == null || (owner != null && owner == me)) throw new ApiError(603, "This code can't be used by this account.");
        if (owner != null) throw new ApiError(604, "This account can't get a trial with this code.");
        throw new ApiError(601, "This code is not valid.");
    }

    private JSONObject actions(BackendServer.Call call, User me) {
        List<JSONObject> actions = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(call.json == null ? "[]" : call.json);
            for (int i = 0; i < array.length(); i++) actions.add(array.getJSONObject(i));
        } catch (JSONException e) {
            throw new ApiError(400, "The actions could not be read.");
        }
        actions.sort(Comparator.comparingLong(action -> action.optLong("timestamp")));
        for (JSONObject action : actions) {
            Clip clip = clips.get(action.optString("clip_id"));
            long time = action.optLong("timestamp");
            if (clip == null) continue;
            switch (action.optString("type")) {
                case "listen":
                    long[] listen = me.listens.computeIfAbsent(clip.id, id -> new long[2]);
                    listen[0] = Math.max(listen[0], (long) action.optDouble("listen_length", 0));
                    listen[1] = Math.max(listen[1], time);
                    break;
                case "like":
                    me.likes.putIfAbsent(clip.id, time);
                    break;
                case "unlike":
                    me.likes.remove(clip.id);
                    break;
                case "share":
                    me.shares.add(clip.id + "@" + time);
                    break;
                case "skip":
                    me.skips.add(clip.id);
                    break;
                default:
                    break;
            }
        }
        return ok(null);
    }

    private JSONObject syncPlaylist(BackendServer.Call call, User user) {
        if (call.get("generate") != null) {
            // Unheard recommended clips until their length reaches the minutes asked for.
            int seconds = Math.max(10, Math.min(120, number(call.get("generate"), 60))) * 60, total = 0;
            List<String> ids = new ArrayList<>();
            for (Clip clip : recommended(user)) {
                if (total >= seconds) break;
                ids.add(clip.id);
                total += clip.length;
            }
            user.playlist = ids;
            user.dataVersion++;
        } else if (call.get("list") != null || (call.get("data_version") == null && call.json == null)) {
            return obj("error", 0, "data", new JSONArray(user.playlist), "data_version", user.dataVersion);
        } else if (call.get("data_version") == null) {
            List<String> ids = new ArrayList<>();
            try {
                JSONArray array = new JSONArray(call.json);
                for (int i = 0; i < array.length(); i++) {
                    if (clips.containsKey(array.getString(i)) && !ids.contains(array.getString(i))) ids.add(array.getString(i));
                }
            } catch (JSONException e) {
                throw new ApiError(400, "The playlist could not be read.");
            }
            user.playlist = ids;
            user.dataVersion++;
        }
        return obj("error", 0, "data_version", user.dataVersion);
    }

    // ---------------------------------------------------------------- clips

    private List<Clip> published() {
        return clips.values().stream().filter(clip -> "OK".equals(clip.status)).collect(Collectors.toList());
    }

    private static Comparator<Clip> newest() {
        return Comparator.comparingLong(clip -> -clip.recorded);
    }

    private Comparator<Clip> popularity() {
        return Comparator.<Clip>comparingInt(clip -> -(listeners(clip) + likers(clip))).thenComparing(newest());
    }

    private static <T> List<T> sorted(List<T> list, Comparator<? super T> order) {
        list.sort(order);
        return list;
    }

    /** The clips of the channels and narrators the user follows, or every clip for a user who follows none. */
    private List<Clip> recent(User me) {
        Set<String> followed = me == null ? new HashSet<>() : me.subscriptions;
        return sorted(published().stream().filter(clip -> followed.isEmpty() || followed.contains(clip.channelId)
                || followed.contains("u" + clip.recordedBy)).collect(Collectors.toList()), newest());
    }

    /** Clips the user hasn't heard or skipped, by likes, listens and followed channels. */
    private List<Clip> recommended(User me) {
        return sorted(published().stream().filter(clip -> me == null || (!me.listens.containsKey(clip.id)
                && !me.skips.contains(clip.id))).collect(Collectors.toList()),
                Comparator.<Clip>comparingInt(clip -> -(2 * likers(clip) + listeners(clip)
                        + (me != null && me.subscriptions.contains(clip.channelId) ? 3 : 0))).thenComparing(newest()));
    }

    private JSONObject recommendedClip(Clip clip, User me) {
        JSONObject json = clip(clip, me);
        if (me != null && me.subscriptions.contains(clip.channelId)) {
            put(json, "hint", "Because you follow " + channels.get(clip.channelId).name);
        }
        return json;
    }

    private List<Clip> search(String query) {
        String q = query.trim().toLowerCase(Locale.US);
        if (q.isEmpty()) return new ArrayList<>();
        return sorted(published().stream().filter(clip -> (clip.name + " " + clip.description + " " + clip.author + " "
                + clip.tags + " " + channels.get(clip.channelId).name).toLowerCase(Locale.US).contains(q))
                .collect(Collectors.toList()), newest());
    }

    private List<Clip> listened(User user) {
        if (user == null) return new ArrayList<>();
        return sorted(user.listens.keySet().stream().map(clips::get).collect(Collectors.toList()),
                Comparator.comparingLong(clip -> -user.listens.get(clip.id)[1]));
    }

    private List<Clip> liked(User user) {
        return sorted(user.likes.keySet().stream().map(clips::get).collect(Collectors.toList()),
                Comparator.comparingLong(clip -> -user.likes.get(clip.id)));
    }

    private List<Clip> channelClips(String channelId, boolean popular) {
        List<Clip> list;
        if (channelId.startsWith("u")) {
            // A user's channel: what they narrated and what they liked.
            User user = users.get(channelId.substring(1));
            list = published().stream().filter(clip -> user.id.equals(clip.recordedBy) || user.likes.containsKey(clip.id))
                    .collect(Collectors.toList());
        } else {
            list = published().stream().filter(clip -> channelId.equals(clip.channelId)).collect(Collectors.toList());
        }
        return sorted(list, popular ? popularity() : newest());
    }

    /** A link already known is answered with its clip (and a narrated one goes to My Playlist); else it is queued. */
    private JSONObject submit(BackendServer.Call call, User me) {
        String url = call.get("source_url", "").trim();
        if (!url.matches("(?i)https?://[^/\\s]+\\.[^/\\s]+(/\\S*)?")) throw new ApiError(400, "Please enter a valid link.");
        Clip clip = find(clips.values(), known -> url.equals(known.sourceUrl));
        if (clip == null) {
            clip = new Clip(newId());
            clip.name = url.replaceFirst("(?i)^https?://(www\\.)?", "");
            clip.sourceUrl = url;
            clip.status = "QUEUE";
            clip.recorded = System.currentTimeMillis();
            clips.put(clip.id, clip);
        } else if ("OK".equals(clip.status) && !me.playlist.contains(clip.id)) {
            me.playlist.add(clip.id);
            me.dataVersion++;
        }
        return ok(clip(clip, me));
    }

    private int listeners(Clip clip) {
        return (int) users.values().stream().filter(user -> user.listens.containsKey(clip.id)).count();
    }

    private int likers(Clip clip) {
        return (int) users.values().stream().filter(user -> user.likes.containsKey(clip.id)).count();
    }

    // ---------------------------------------------------------------- channels

    private List<User> subscribers(String channelId) {
        return users.values().stream().filter(user -> user.subscriptions.contains(channelId)).collect(Collectors.toList());
    }

    private List<String> searchChannels(BackendServer.Call call) {
        String label = call.get("label"), query = call.get("query", "").trim().toLowerCase(Locale.US);
        List<String> ids = new ArrayList<>();
        for (Channel channel : channels.values()) {
            if (label != null ? label.equals(channel.label)
                    : !query.isEmpty() && (channel.name + " " + channel.description).toLowerCase(Locale.US).contains(query)) {
                ids.add(channel.id);
            }
        }
        for (User user : users.values()) {
            if (label == null && !query.isEmpty() && user.pid != null
                    && (user.name + " " + user.pid + " " + user.description).toLowerCase(Locale.US).contains(query)) {
                ids.add("u" + user.id);
            }
        }
        return ids;
    }

    private JSONObject subscribeChannel(User me, String channelId, String action) {
        if ("subscribe".equals(action)) {
            if (me.subscriptions.add(channelId) && channelId.startsWith("u")) {
                notify(users.get(channelId.substring(1)), "FRIEND_FOLLOW", who(me) + " now follows you.", me, null);
            }
        } else if ("unsubscribe".equals(action)) {
            me.subscriptions.remove(channelId);
        } else {
            throw new ApiError(400, "Unknown action.");
        }
        return ok(null);
    }

    private JSONObject bulkSubscribe(BackendServer.Call call, User me) {
        try {
            JSONArray array = new JSONArray(call.json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                String id = entry.optString("_id");
                if (channel(id, me) != null) subscribeChannel(me, id, entry.optString("action"));
            }
        } catch (JSONException e) {
            throw new ApiError(400, "The channels could not be read.");
        }
        return ok(null);
    }

    // ---------------------------------------------------------------- comments

    private JSONObject comments(BackendServer.Call call, Clip clip, User me) {
        if (call.get("message") == null) {
            return page(call, sorted(comments.values().stream().filter(comment -> comment.clipId.equals(clip.id)
                    && !comment.deleted && comment.flaggers.size() < 3).collect(Collectors.toList()),
                    Comparator.comparingLong(comment -> -comment.posted)), this::comment);
        }
        User author = need(me);
        String message = call.get("message").trim();
        if (message.isEmpty()) throw new ApiError(400, "Please write a comment first.");
        if (message.length() > MAX_COMMENT_LENGTH) throw new ApiError(400, "This comment is too long.");
        Comment comment = new Comment();
        comment.id = newId();
        comment.clipId = clip.id;
        comment.userId = author.id;
        comment.message = message;
        comment.time = number(call.get("time"), 0);
        comment.posted = System.currentTimeMillis();
        User replyTo = users.get(call.get("reply_user_id", ""));
        comment.replyUserId = replyTo == null ? null : replyTo.id;
        notify(replyTo, "COMMENT_REPLY", who(author) + " replied to you on \"" + clip.name + "\".", author, clip);
        Set<String> earlier = new LinkedHashSet<>();
        for (Comment other : comments.values()) {
            if (other.clipId.equals(clip.id) && !other.deleted) earlier.add(other.userId);
        }
        for (String id : earlier) {
            if (replyTo == null || !id.equals(replyTo.id)) {
                notify(users.get(id), "COMMENT_ALSO", who(author) + " also commented on \"" + clip.name + "\".", author, clip);
            }
        }
        comments.put(comment.id, comment);
        return ok(null);
    }

    private JSONObject changeComment(Clip clip, String commentId, String change, User me) {
        Comment comment = comments.get(commentId);
        if (comment == null || comment.deleted || !comment.clipId.equals(clip.id)) {
            throw new ApiError(404, "This comment doesn't exist.");
        }
        if (change.equals("delete")) {
            if (!comment.userId.equals(me.id)) throw new ApiError(403, "You can only delete your own comments.");
            comment.deleted = true;
        } else if (change.equals("flag")) {
            comment.flaggers.add(me.id);
        } else {
            throw new ApiError(404, "Not found.");
        }
        return ok(null);
    }

    private void notify(User to, String type, String message, User friend, Clip clip) {
        if (to == null || to == friend) return;
        Alert alert = new Alert();
        alert.type = type;
        alert.message = message;
        alert.friendId = friend == null ? null : friend.id;
        alert.clipId = clip == null ? null : clip.id;
        to.alerts.add(0, alert);
    }

    // ---------------------------------------------------------------- JSON of the app's objects

    private JSONObject profile(User user) {
        return obj("_id", user.id, "name", user.name, "pid", user.pid, "photo_url", photoUrl(user), "author", user.author,
                "id", user.facebookId, "gaia_id", user.gaiaId, "description", user.description, "website", user.website,
                "clips", (int) clips.values().stream().filter(clip -> user.id.equals(clip.recordedBy)).count(),
                "listens", user.listens.size(), "likes", user.likes.size());
    }

    private JSONObject full(User user) {
        JSONObject json = profile(user);
        put(json, "email", user.email);
        put(json, "gender", user.gender);
        put(json, "premium", user.premium);
        put(json, "premium_since", user.premiumSince == null ? null : date(user.premiumSince));
        put(json, "settings", new JSONObject(user.settings));
        put(json, "referral_code", user.referralCode);
        put(json, "roles", user.admin ? new JSONArray().put("admin") : null);
        return json;
    }

    private String photoUrl(User user) {
        return base + "/user/" + user.id + "/image" + (user.photoVersion > 0 ? "/" + user.photoVersion : "");
    }

    private JSONObject clip(Clip clip, User me) {
        long[] listen = me == null ? null : me.listens.get(clip.id);
        JSONObject json = obj("_id", clip.id, "name", clip.name, "description", clip.description,
                "recorded", date(clip.recorded), "length", clip.length, "status", clip.status, "author", clip.author,
                "source_url", clip.sourceUrl, "tags", clip.tags, "image_url", base + "/clip/" + clip.id + "/image",
                "thumbnail_url", base + "/clip/" + clip.id + "/image?thumbnail=1",
                "share_url", base + "/clip/" + clip.id, "short_url", base + "/c/" + clip.id,
                "listens", listeners(clip), "likes", likers(clip),
                "comments", (int) comments.values().stream().filter(c -> c.clipId.equals(clip.id) && !c.deleted).count(),
                "shares", users.values().stream().mapToInt(user -> (int) user.shares.stream()
                        .filter(share -> share.startsWith(clip.id + "@")).count()).sum(),
                "playlists", (int) users.values().stream().filter(user -> user.playlist.contains(clip.id)).count(),
                "listened", listen != null && listen[0] > LISTENED_SECONDS,
                "liked", me != null && me.likes.containsKey(clip.id));
        if ("OK".equals(clip.status)) {
            put(json, "download_url", base + "/audio/" + clip.id + ".wav");
            put(json, "05x", true);
            put(json, "2x", true);
        }
        if (clip.channelId != null) {
            put(json, "source_channel", obj("_id", clip.channelId, "name", channels.get(clip.channelId).name));
        }
        if (clip.recordedBy != null) put(json, "recorded_by", profile(users.get(clip.recordedBy)));
        return json;
    }

    /** A source channel, or a user's channel ("u" + user id); null if there is none. */
    private JSONObject channel(String id, User me) {
        boolean subscribed = me != null && me.subscriptions.contains(id);
        if (id.startsWith("u")) {
            User user = users.get(id.substring(1));
            if (user == null) return null;
            return obj("_id", id, "name", user.name, "username", user.pid, "description", user.description,
                    "url", blank(user.website) ? null : user.website, "image_url", photoUrl(user),
                    "profile_image_url", photoUrl(user), "subscribers", subscribers(id).size(), "subscribed", subscribed);
        }
        Channel channel = channels.get(id);
        if (channel == null) return null;
        String image = base + "/channel/" + id + "/image";
        return obj("_id", id, "name", channel.name, "description", channel.description, "image_url", image,
                "profile_image_url", image, "subscribers", subscribers(id).size(), "subscribed", subscribed);
    }

    private JSONObject comment(Comment comment) {
        return obj("_id", comment.id, "clip_id", comment.clipId, "message", comment.message, "time", comment.time,
                "posted", date(comment.posted), "user", profile(users.get(comment.userId)),
                "reply_user", comment.replyUserId == null ? null : profile(users.get(comment.replyUserId)));
    }

    private JSONObject alert(Alert alert) {
        User friend = alert.friendId == null ? null : users.get(alert.friendId);
        Clip clip = alert.clipId == null ? null : clips.get(alert.clipId);
        return obj("type", alert.type, "message", alert.message, "unread", alert.unread, "created", date(alert.created),
                "data", obj("friend", friend == null ? null : obj("_id", friend.id, "name", friend.name),
                        "clip", clip == null ? null : obj("_id", clip.id, "name", clip.name)));
    }

    /** The clip's audio length in seconds, or -1 when it has no audio. */
    synchronized int audioLength(String clipId) {
        Clip clip = clips.get(clipId);
        return clip == null || !"OK".equals(clip.status) ? -1 : clip.length;
    }

    /** Title, text and audio link of a clip, for its share and article pages; null if unknown. */
    synchronized String[] page(String clipId) {
        Clip clip = clips.get(clipId);
        return clip == null ? null : new String[] {clip.name, clip.description, base + "/audio/" + clip.id + ".wav"};
    }

    // ---------------------------------------------------------------- helpers

    private static JSONObject ok(Object data) {
        return obj("error", 0, "data", data);
    }

    /**
     * One page of the list: the items after those that the earlier pages sent, whose ids the call's
     * cursor "sent" holds, whatever left the list since; "continue" is the next page's path, left
     * out on the last.
     */
    private <T> JSONObject page(BackendServer.Call call, List<T> list, Function<T, JSONObject> json) {
        List<String> sent = new ArrayList<>();
        if (!blank(call.get("sent"))) sent.addAll(Arrays.asList(call.get("sent").split(",")));
        JSONArray data = new JSONArray();
        boolean more = false;
        for (T item : list) {
            JSONObject itemJson = json.apply(item);
            if (itemJson == null || sent.contains(itemJson.optString("_id"))) continue;
            if (data.length() == PAGE) {
                more = true;
                break;
            }
            data.put(itemJson);
            sent.add(itemJson.optString("_id"));
        }
        JSONObject reply = ok(data);
        if (more) {
            StringBuilder next = new StringBuilder(call.path).append('?');
            call.params.forEach((name, value) -> {
                if (!name.equals("sent") && !name.equals("user_id")) next.append(BackendServer.encode(name))
                        .append('=').append(BackendServer.encode(value)).append('&');
            });
            put(reply, "continue", next.append("sent=").append(BackendServer.encode(String.join(",", sent))).toString());
        }
        return reply;
    }

    private static <T> JSONArray array(Collection<T> items, Function<T, JSONObject> json) {
        JSONArray array = new JSONArray();
        for (T item : items) array.put(json.apply(item));
        return array;
    }

    /** A JSON object of name/value pairs; a null value leaves its name out. */
    static JSONObject obj(Object... pairs) {
        JSONObject json = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) put(json, (String) pairs[i], pairs[i + 1]);
        return json;
    }

    private static void put(JSONObject json, String name, Object value) {
        try {
            json.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private String date(long time) {
        return dateFormat.format(new Date(time));
    }

    private User need(User me) {
        if (me == null) throw new ApiError(401, "Please sign in first.");
        return me;
    }

    private User user(String id) {
        User user = users.get(id);
        if (user == null) user = find(u -> id.equals(u.facebookId) || id.equals(u.gaiaId));
        if (user == null) throw new ApiError(404, "This user doesn't exist.");
        return user;
    }

    private User find(Predicate<User> test) {
        return find(users.values(), test);
    }

    private static <T> T find(Collection<T> items, Predicate<T> test) {
        for (T item : items) if (test.test(item)) return item;
        return null;
    }

    private String newId() {
        return String.format(Locale.US, "%08x%08x", System.currentTimeMillis() / 1000, ++lastId);
    }

    private static String hash(User user, String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((user.id + ":" + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String who(User user) {
        return blank(user.name) ? "Someone" : user.name;
    }

    private static boolean blank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static int number(String value, int fallback) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }
}
