/*
 * Holds one audio clip's metadata, counts and per-user state, built from server JSON by fromJson
 * and written back by toJson in the same key layout, so a clip can be stored and restored. Fresher
 * data for the same id is merged into an instance already held by other code through copyFrom,
 * which keeps locally known values where the source lacks them. setLiked, setListened and copyFrom
 * notify registered ClipListeners. The readable activity summary is rebuilt from the like, listen
 * and friend fields when parsing or a like change alters them, and image lookups prefer a
 * downloaded local file over remote URLs.
 */
package com.sothree.umano.data;

import android.text.TextUtils;

import com.sothree.umano.UmanoApplication;
import com.sothree.umano.audio.PlaybackSpeed;
import com.sothree.umano.util.FormatUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Clip {

    private String id;
    private String title;
    private String description;
    private String streamUrl;
    private String sourceUrl;
    private String shareUrl;
    private String shortUrl;
    private String imageUrl;
    private String thumbnailUrl;
    private int lengthSeconds;
    private String author;
    private String authorTwitter;
    private Date recordedDate;
    private User recordedBy;
    private ClipStatus status;
    private int listens;
    private int likes;
    private int comments;
    private int shares;
    private int playlistCount;
    /**
     * Cached sentence from buildActivitySummary; it is rebuilt only in fromJson and setLiked, or
     * copied in copyFrom, so other changes to counts or friend lists leave it as it was.
     */
    private String activitySummary;
    /**
     * Epoch millis of the last server fetch, compared by isStale; the default of zero makes a clip
     * count as stale.
     */
    private long lastNetworkFetchTime = 0;
    /**
     * Last progress value carried through JSON; copyFrom ignores incoming values that are zero or
     * negative, so a fresh fetch does not reset it.
     */
    private long lastProgress = 0;
    private boolean listened;
    private boolean liked;

    private String originalTitle;
    private CharSequence displayTitle;
    private CharSequence displaySubtitle;
    private CharSequence displayNote;


    /**
     * Every speed with a URL, including SLOW and FAST variants when the server flags them.
     */
    private Map<PlaybackSpeed, String> downloadUrls;
    /**
     * Holds only the NORMAL URL; getAvailableSpeeds returns its keys when extended speeds are not
     * requested.
     */
    private Map<PlaybackSpeed, String> normalDownloadUrls;

    private List<User> viewers;
    private List<User> commenters;
    private List<User> sharers;
    private List<User> friendListeners;
    private List<User> friendLikers;

    private String channelId;
    private String channelName;

    private String hint;
    private boolean jingle;
    private String tags;

    public String getId() {
        return id;
    }

    public ClipStatus getStatus() {
        return status;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Resolves the full-size image in priority order: a downloaded local file as a file: URL when
     * an app is given and forcedRemote is false, then imageUrl if non-empty, then a URL built from
     * the id, else null.
     */
    public String getImageUrl(UmanoApplication app, boolean forcedRemote) {
        String artPath;
        // if app field was passed in, we check if there is a downloaded image path
        if (app != null) {
            artPath = ClipDownloader.getInstance(app).getArtPath(this, false);
            // but if we've passed in forcedRemote that means we want the image URL
            if (forcedRemote || artPath == null)
                artPath = null;
            else
                artPath = "file:" + artPath;
        }
        else
            artPath = null;

        return artPath != null ? artPath : !TextUtils.isEmpty(imageUrl) ? imageUrl : (id != null ? "https://clips.example/clip/" + id + "/image?proxy=1" : null);
    }

    /**
     * Uses the same priority order as getImageUrl but asks the downloader for thumbnail art, and
     * returns null outright when app is null, whereas getImageUrl still falls back to remote URLs.
     */
    public String getThumbnailUrl(UmanoApplication app, boolean forcedRemote) {
        String artPath;
        // without an app there is no thumbnail URL at all
        if (app != null) {
            artPath = ClipDownloader.getInstance(app).getArtPath(this, true);
            // but if we've passed in forcedRemote that means we want the image URL
            if (forcedRemote || artPath == null)
                artPath = null;
            else
                artPath = "file:" + artPath;
        }
        else
            return null;

        // Example: with no local file, an empty thumbnailUrl and id abc, the result is the
        // id-based URL ending in proxy=1&thumbnail=1.
        if (artPath != null)
            return artPath;
        else if (!TextUtils.isEmpty(thumbnailUrl))
            return thumbnailUrl;
        else if (id != null)
            return "https://clips.example/clip/" + id + "/image?proxy=1&thumbnail=1";
        else
            return null;
    }

    public String getThumbnailUrl(UmanoApplication app) {
        return getThumbnailUrl(app, false);
    }


    public String getImageUrl(UmanoApplication app) {
        return getImageUrl(app, false);
    }

    /**
     * Without an app no local art is looked up, so only remote or id-based URLs come back.
     */
    public String getImageUrl() {
        return getImageUrl(null);
    }

    /**
     * Returns null for a speed the clip has no URL for.
     */
    public String getDownloadUrl(PlaybackSpeed speed) {
        return downloadUrls.get(speed);
    }

    public String getShortUrl() { return shortUrl; }

    public String getShareUrl() { return shareUrl; }

    /**
     * Returns the key set of the chosen map, so callers see NORMAL alone unless extended speeds
     * are requested and the server offered them.
     */
    public Set<PlaybackSpeed> getAvailableSpeeds(boolean includeExtendedSpeeds) {
        Map<PlaybackSpeed, String> urls = includeExtendedSpeeds ? downloadUrls : normalDownloadUrls;
        return urls.keySet();
    }

    /**
     * Builds a new Channel on each call from the stored id and name, either of which may be null.
     */
    public Channel getSourceChannel() {
        return new Channel(channelId, channelName);
    }

    public String getSourceChannelName() {
        return channelName;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public Date getRecordedDate() {
        return recordedDate;
    }

    public User getRecordedBy() {
        return recordedBy;
    }

    /**
     * Empty strings are reported as null so callers need only a null check; getAuthor follows the
     * same rule.
     */
    public String getAuthorTwitter() {
        return TextUtils.isEmpty(authorTwitter) ? null : authorTwitter;
    }

    public String getAuthor() { return TextUtils.isEmpty(author) ? null : author; }

    public boolean isJingle() { return jingle; }

    public String getTags() { return tags; }

    public int getLikes() {
        return likes;
    }
    public int getListens() { return listens; }

    public int getComments() { return comments; }

    public int getPlaylistCount() { return playlistCount; }

    public void setComments(int comments) { this.comments = comments; }

    public boolean isLiked() {
        return liked;
    }

    /**
     * Only a real change adjusts the like count by one and rebuilds the summary, so repeated calls
     * with the same value cannot drift the count; listeners also fire only on a change.
     */
    public void setLiked(boolean liked) {
        if (this.liked != liked) {
            this.liked = liked;
            likes = likes + (liked ? 1 : -1);
            activitySummary = buildActivitySummary();
            notifyListeners();
        }
    }

    public boolean isListened() { return listened; }

    /**
     * Unlike setLiked, this notifies listeners even when the value is unchanged and does not
     * rebuild the activity summary.
     */
    public void setListened(boolean listened) {
        this.listened = listened;
        notifyListeners();
    }

    public String getRecordedDateText() {
        return FormatUtils.timeAgo(recordedDate);
    }

    public List<User> getFriendLikers() {
        return friendLikers;
    }

    /**
     * Returns friends who listened but did not like, matched through contains and so User.equals;
     * null unless both friend lists were parsed. For listeners [A, B, C] and likers [B] the result
     * is [A, C].
     */
    public List<User> getFriendListenersOnly() {
        List<User> listenersOnly;

        if (friendLikers == null || friendListeners == null)
            listenersOnly = null;
        else {
            listenersOnly = new ArrayList<User>(friendListeners.size());
            for (User user : friendListeners)
                if (!friendLikers.contains(user))
                    listenersOnly.add(user);
        }

        return listenersOnly;
    }

    public String getHint() {
        return hint;
    }

    public String getActivitySummary() {
        return activitySummary;
    }

    public boolean isStale() {
        return (System.currentTimeMillis() - lastNetworkFetchTime) > 1800000;   // 30 min
    }

    public void setLastNetworkFetchTime(long lastNetworkFetchTime) {
        this.lastNetworkFetchTime = lastNetworkFetchTime;
    }

    /**
     * Converts whole seconds to milliseconds, e.g. 90 seconds gives 90000.
     */
    public long getDurationMillis() {
        return lengthSeconds * 1000;
    }

    public String getDurationText() {
        return FormatUtils.formatDuration(Long.valueOf(lengthSeconds));
    }

    public long getLastProgress() { return lastProgress; }

    public void setLastProgress(long lastProgress) { this.lastProgress = lastProgress; }


    /**
     * Merges a fresher copy of the same clip into this instance, which stays the object listeners
     * and callers hold. Counts, flags and most text are overwritten outright, while channel,
     * recorder, Twitter handle, friend and viewer lists and display texts are kept when the source
     * has null.
     */
    public void copyFrom(Clip clip) {
        // The IDs must match up to copy the fields.
        if (id == null || clip == null || !id.equals(clip.id))
            return;

        // Go through all the fields and update them if changed.
        originalTitle = clip.originalTitle;
        status = clip.status;
        title = clip.title;
        description = clip.description;
        if (clip.channelId !=  null) channelId = clip.channelId;
        if (clip.channelName != null) channelName = clip.channelName;
        sourceUrl = clip.sourceUrl;
        recordedDate = clip.recordedDate;
        lengthSeconds = clip.lengthSeconds;
        if (clip.recordedBy != null) recordedBy = clip.recordedBy;
        thumbnailUrl = clip.thumbnailUrl;
        downloadUrls = clip.downloadUrls;
        normalDownloadUrls = clip.normalDownloadUrls;
        if (clip.authorTwitter != null) authorTwitter = clip.authorTwitter;
        likes = clip.likes;
        listens = clip.listens;
        comments = clip.comments;
        shares = clip.shares;
        playlistCount = clip.playlistCount;
        jingle = clip.jingle;
        tags = clip.tags;
        liked = clip.liked;
        listened = clip.listened;
        if (clip.friendLikers != null) {
            friendLikers = clip.friendLikers;
        }
        if (clip.friendListeners != null)
            friendListeners = clip.friendListeners;
        if (clip.viewers != null)
            viewers = clip.viewers;
        if (clip.commenters != null)
            commenters = clip.commenters;
        if (clip.sharers != null)
            sharers = clip.sharers;
        hint = clip.hint;
        activitySummary = clip.activitySummary;
        listened = clip.listened;
        listened = clip.listened;
        listened = clip.listened;
        listened = clip.listened;

        if (clip.displayTitle != null)
            displayTitle = clip.displayTitle;
        if (clip.displaySubtitle != null)
            displaySubtitle = clip.displaySubtitle;
        if (clip.displayNote != null)
            displayNote = clip.displayNote;

        // The fetch time is always taken so staleness follows the source, but progress replaces
        // the local value only when the source has a positive one.
        lastNetworkFetchTime = clip.lastNetworkFetchTime;
        if (clip.lastProgress > 0)
            lastProgress = clip.lastProgress;
        // Listeners run once, after every field has been merged.
        notifyListeners();

    }

    /**
     * Parses a server or stored clip object. The keys _id, name, description, recorded and length
     * are read with getters that throw JSONException when absent; other keys are optional, with
     * counts defaulting to zero and flags to false.
     */
    public static Clip fromJson(JSONObject json) throws JSONException {
        Clip clip = new Clip();

        clip.id = json.getString("_id");
        if (json.has("source_url"))
            clip.sourceUrl = json.getString("source_url");
        clip.title = json.getString("name");
        if (json.has("author"))
            clip.author = json.getString("author");
        clip.description = json.getString("description");

        String recDateString = json.getString("recorded");
        if(recDateString != null) {
            try {
                // An unparseable date leaves recordedDate null rather than failing the whole clip.
                clip.recordedDate = FormatUtils.getUtcDateFormat().parse(recDateString);
            } catch (ParseException ex) {
                clip.recordedDate = null;
            }
        }

        if (json.has("stream_url"))
            clip.streamUrl = json.getString("stream_url");
        clip.lengthSeconds = json.getInt("length");


        if (json.has("recorded_by")) {
            clip.recordedBy = User.fromJson(json.getJSONObject("recorded_by"));
        }

        if (json.has("status")) {
            try{
                // Matches the status text against the ClipStatus constant names exactly; any other
                // value leaves the status null.
                clip.status = ClipStatus.valueOf(json.getString("status"));
            } catch (IllegalArgumentException ex) {
                clip.status = null;
            }
        }


        if (json.has("listens")) {
            clip.listens = json.getInt("listens");
        }else {
            clip.listens = 0;
        }

        if (json.has("likes")) {
            clip.likes = json.getInt("likes");
        } else {
            clip.likes = 0;
        }

        if (json.has("comments")) {
            clip.comments = json.getInt("comments");
        } else {
            clip.comments = 0;
        }

        if (json.has("shares")) {
            clip.shares = json.getInt("shares");
        } else {
            clip.shares = 0;
        }

        if (json.has("image_url"))
            clip.imageUrl = json.getString("image_url");
        if (json.has("thumbnail_url"))
            clip.thumbnailUrl = json.getString("thumbnail_url");
        if (json.has("author_tw"))
            clip.authorTwitter = json.getString("author_tw");

        // Both maps are created for every parsed clip, even without a download_url, so
        // getDownloadUrl and getAvailableSpeeds have a map to read.
        clip.downloadUrls = new HashMap<PlaybackSpeed, String>();
        clip.normalDownloadUrls = new HashMap<PlaybackSpeed, String>();

        // Fill in the download urls
        if (json.has("download_url")) {
            String downloadUrl = json.getString("download_url");
            clip.downloadUrls.put(PlaybackSpeed.NORMAL, downloadUrl);
            clip.normalDownloadUrls.put(PlaybackSpeed.NORMAL, downloadUrl);
            // Speed variants insert a suffix before the extension: for download_url a/b.mp3 with
            // 05x true, SLOW maps to a/b_05x.mp3, and with 2x true, FAST maps to a/b_2x.mp3.
            int lastDot = downloadUrl.lastIndexOf(".");
            if (json.has("05x") && json.getBoolean("05x"))
                clip.downloadUrls.put(PlaybackSpeed.SLOW, downloadUrl.substring(0, lastDot) + downloadUrl.substring(lastDot).replace(".", "_05x."));
            if (json.has("2x") && json.getBoolean("2x"))
                clip.downloadUrls.put(PlaybackSpeed.FAST, downloadUrl.substring(0, lastDot) + downloadUrl.substring(lastDot).replace(".", "_2x."));
        }

        if (json.has("playlists")) {
            clip.playlistCount = json.getInt("playlists");
        } else {
            clip.playlistCount = 0;

        }

        if (json.has("listened")) {
            clip.listened = json.getBoolean("listened");
        } else {
            clip.listened = false;
        }

        if (json.has("liked")) {
            clip.liked = json.getBoolean("liked");
        } else {
            clip.liked = false;
        }

        // Missing friend arrays stay null rather than empty, which getFriendListenersOnly and
        // copyFrom treat as unknown.
        clip.friendLikers = parseUsers(json, "friend_likers");
        clip.friendListeners = parseUsers(json, "friend_listeners");

        if (json.has("hint")) {
            clip.hint = json.getString("hint");
        }

        if (json.has("short_url")) {
            clip.shortUrl = json.getString("short_url");
        }

        if (json.has("share_url")) {
            clip.shareUrl = json.getString("share_url");
        }

        if (json.has("source_channel")) {
            JSONObject channel = json.getJSONObject("source_channel");
            if (channel.has("name")) {
                clip.channelName = channel.getString("name");
            }
            if (channel.has("_id")) {
                clip.channelId = channel.getString("_id");
            }
        }

        if (json.has("jingle")) {
            clip.jingle = json.getBoolean("jingle");
        } else {
            clip.jingle = false;
        }

        if (json.has("tags")) {
            clip.tags = json.getString("tags");
        }

        // Built after the social fields because it reads liked, likes, listens and both friend
        // lists set above.
        clip.activitySummary = clip.buildActivitySummary();

        // Clips without a stored fetch time count as just fetched, so a freshly downloaded clip is
        // not stale; clips restored from toJson keep their saved time.
        if (json.has("last_network_fetch_time")) {
            clip.setLastNetworkFetchTime(json.getLong("last_network_fetch_time"));
        } else {
            clip.setLastNetworkFetchTime(System.currentTimeMillis());
        }

        if (json.has("last_progress")) {
            clip.lastProgress = json.getLong("last_progress");
        } else {
            clip.lastProgress = 0;
        }

        return clip;


    }

    /**
     * Returns null when the key is absent, otherwise one User per array element in order; a
     * non-object element makes getJSONObject throw.
     */
    private static List<User> parseUsers(JSONObject json, String key) throws JSONException {
        if (!json.has(key))
            return null;
        JSONArray userArray = json.getJSONArray(key);
        if (userArray == null) {
            throw new JSONException("Invalid users array: " + key);
        }
        List<User> users = new ArrayList<User>(userArray.length());

        for (int i = 0; i < userArray.length(); i++) {
            JSONObject friendJson = userArray.getJSONObject(i);
            User user = User.fromJson(friendJson);
            users.add(user);
        }

        return users;
    }

    /**
     * Writes nothing for a null list, so the key is absent from toJson output and fromJson
     * restores null.
     */
    private static void putUsers(JSONObject json, String key, List<User> users) throws JSONException {
        if (users == null)
            return;
        JSONArray userArray = new JSONArray();
        for (User user : users)
            userArray.put(user.toJson());
        json.put(key, userArray);
    }


    /**
     * Builds the social line for the clip. When the user or friends liked it, up to three liker
     * first names, with the user first as a User named You, lead a recommended sentence; otherwise
     * up to three friend listener names lead a listened sentence. Plain counts are then appended
     * for whichever sentence the names did not cover.
     */
    private String buildActivitySummary() {
        int otherFriendsLikes = friendLikers != null ? friendLikers.size() : 0;
        int likedByCount = isLiked() ? 1 + otherFriendsLikes : otherFriendsLikes;

        List<User> likers = new ArrayList<User>(likedByCount);
        if (isLiked()) {
            User you = new User();
            you.setName("You");
            likers.add(you);
        }
        if (friendLikers != null)
            for (User friend : friendLikers)
                likers.add(friend);

        StringBuilder sb = new StringBuilder();

        // Names come from likers when any known person liked the clip, otherwise from friend
        // listeners; zero means no named sentence.
        int friendExampleCount = likedByCount > 0 ? likedByCount :
                friendListeners != null ? friendListeners.size() : 0;
        if (friendExampleCount > 0) {
            if (likedByCount <= 0)
                likers = friendListeners;
            int i = 0;
            // Appends at most the first two names with commas, stopping one short of the list end
            // so the loop leaves i on the last name to print.
            while ((i < likers.size() - 1) && (i < 2)) {
                sb.append(likers.get(i).getFirstName());
                if (i != 1 && i != likers.size() - 2) {
                    sb.append(", ");
                }
                i++;
            }

            // People not shown by name: total likes when naming likers, total listens when naming
            // listeners, minus the names printed, at most three. Example: you plus friends A and B
            // liked a clip with 10 likes and 50 listens, giving "You, A, B and 7 others
            // recommended this. 50 people listened to this."
            int remainingListens = (likedByCount > 0 ? likes : listens) - Math.min(friendExampleCount, 3);

            // When everyone counted is named, the last name is joined with and; a single name gets
            // no joiner, so a clip liked only by you with one like reads as one name plus
            // recommended this.
            if (remainingListens == 0) {
                if (likers.size() != 1)
                    sb.append(" and ");
                sb.append(likers.get(i).getFirstName());
            } else {
                if (likers.size() != 1)
                    sb.append(", ");
                sb.append(likers.get(i).getFirstName());
                if (remainingListens > 0) {
                    sb.append(" and ");
                    sb.append(remainingListens);
                    if (remainingListens == 1)
                        sb.append(" other");
                    else sb.append(" others");
                }
            }

            if (likedByCount > 0) {
                sb.append(" recommended this. ");
            } else {
                sb.append(" listened to this. ");
            }
        }

        // The plain like count is added unless the named sentence already covered recommenders.
        if (likes > 0 && !(friendExampleCount > 0 && likedByCount > 0)) {
            sb.append(likes);
            if (likes == 1) {
                sb.append(" person");
            } else {
                sb.append(" people");
            }
            sb.append(" recommended this. ");
        }

        // The plain listen count is added unless the named sentence was about friend listeners.
        if (listens > 0 && !(friendExampleCount > 0 && likedByCount == 0)) {
            sb.append(listens);
            if (listens == 1) {
                sb.append(" person");
            } else {
                sb.append(" people");
            }
            sb.append(" listened to this.");
        }

        return sb.toString();
    }


    /**
     * Writes the clip in the key layout fromJson reads. Speed variants are stored as the 05x and
     * 2x flags rather than URLs, and fromJson derives the variant URLs again from download_url.
     * Any JSONException makes the whole result null.
     */
    public JSONObject toJson() {
        JSONObject json;
        try {
            json = new JSONObject();
            json.put("_id", id);
            if (sourceUrl != null) {
                json.put("source_url", sourceUrl);
            }
            json.put("name", title);
            if (author != null) {
                json.put("author", author);
            }
            json.put("description", description);
            if (recordedDate != null)
                json.put("recorded", FormatUtils.getUtcDateFormat().format(recordedDate));
            if (streamUrl != null)
                json.put("stream_url", streamUrl);
            json.put("length", lengthSeconds);
            if (status != null)
                json.put("status", status.toString());
            json.put("listens", listens);
            json.put("likes", likes);
            json.put("comments", comments);
            json.put("shares", shares);
            if (!TextUtils.isEmpty(authorTwitter))
                json.put("author_tw", authorTwitter);
            json.put("image_url", imageUrl);
            json.put("thumbnail_url", thumbnailUrl);

            if (downloadUrls.containsKey(PlaybackSpeed.NORMAL)) {
                json.put("download_url", downloadUrls.get(PlaybackSpeed.NORMAL));
            }
            if (downloadUrls.containsKey(PlaybackSpeed.SLOW)) {
                json.put("05x", true);
            }
            if (downloadUrls.containsKey(PlaybackSpeed.FAST)) {
                json.put("2x", true);
            }

            json.put("playlists", playlistCount);
            json.put("listened", listened);
            json.put("liked", liked);

            putUsers(json, "friend_likers", friendLikers);
            putUsers(json, "friend_listeners", friendListeners);


            if (shortUrl != null) {
                json.put("short_url", shortUrl);
            }

            if (shareUrl != null) {
                json.put("share_url", shareUrl);
            }

            if (channelId != null || channelName != null) {
                JSONObject channel = new JSONObject();
                if (channelId != null) {
                    channel.put("_id", channelId);
                }
                if (channelName != null) {
                    channel.put("name", channelName);
                }
                json.put("source_channel", channel);
            }

            if (recordedBy != null) {
                json.put("recorded_by", recordedBy.toJson());
            }

            json.put("jingle", jingle);
            if (hint != null)
                json.put("hint", hint);
            if (tags != null)
                json.put("tags", tags);

            // Saving the fetch time keeps isStale meaningful for clips restored from storage.
            json.put("last_network_fetch_time", lastNetworkFetchTime);
            json.put("last_progress", lastProgress);


        } catch (JSONException e) {
            json = null;
        }
        return json;

    }


    @Override
    public String toString() {
        return "Clip {ID: " + id + ", Title: " + title + "}";

    }

    // Since the id uniquely identifies the clip, we only compare on ids.

    @Override
    public boolean equals(Object o) {
        if (o instanceof Clip) {
            return ((Clip) o).id.equals(id);
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Matches the id-based equals; a null id hashes to 0.
        return id != null ? id.hashCode() : 0;
    }

    public static String parseClipId(String url) {
        String id;
        Pattern pattern = Pattern.compile("http(?:s)?://(?:www.)?clips(?:app.example|.example)/c(?:lip)?/([^/]+)");
        Matcher matcher = pattern.matcher(url);
        if (matcher.find()) {
            id = matcher.group(1);
        } else {
            id = null;
        }
        return id;
    }

    /**
     * Uses a throwaway clip holding only the id, so the result is the downloaded thumbnail when
     * present, otherwise the id-based URL, or null without an app.
     */
    public static String getThumbnailUrlForId(UmanoApplication app, String clipId, boolean forcedRemote) {
        Clip clip = new Clip();
        clip.id = clipId;
        return clip.getThumbnailUrl(app, forcedRemote);
    }

    /**
     * Listeners registered through addListener; every access synchronizes on this list, and null
     * listeners are never added.
     */
    private final LinkedList<ClipListener> listeners = new LinkedList<ClipListener>();

    public void addListener(ClipListener listener) {
        synchronized (listeners) {
            if (listener != null)
                listeners.add(listener);
        }
    }

    public void removeListener(ClipListener listener) {
        synchronized (listeners) {
            if (listener != null)
                listeners.remove(listener);
        }
    }

    /**
     * The lock is held while each onClipChanged runs, so add or remove calls from other threads
     * wait until all listeners have been called.
     */
    private void notifyListeners() {
        synchronized (listeners) {
            for (ClipListener listener : listeners)
                listener.onClipChanged();
        }
    }


}
