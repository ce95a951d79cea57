/*
 * Models one user notification. It is built either from a server JSON object (fromJson) or from
 * push-message extras on an Intent (fromIntent), and is written back to JSON by toJson. The only
 * constructor is private, so every Alert the factories return has type set, and the HTML getters
 * read type without a null check. getHtmlTitle, getHtmlBody and getHtmlSummary render styled text.
 * They prefer a string resource tied to the type and fall back to the raw message. A Clip attached
 * through setAttachedItem feeds the summary and replaces the stored clip name.
 */
package com.sothree.umano.data;

import android.content.Intent;
import android.content.res.Resources;
import android.text.Html;

import java.text.ParseException;
import java.util.Date;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import com.sothree.umano.util.FormatUtils;

public class Alert {

    private String message;
    private Date created;
    private String friendName;
    private String friendId;
    private String clipName;
    private String clipId;
    private int followUpCount;
    /**
     * Never null on a returned alert; an unrecognised type name or id maps to UNKNOWN.
     */
    private NotificationType type;
    private boolean unread;
    /**
     * Set only through setAttachedItem, which accepts a clip only when its id equals clipId.
     */
    private Clip attachedItem;
    private String version;
    private static final Random random = new Random();
    /**
     * Random for each instance unless fromIntent replaces it with a numeric "nid" extra; toJson
     * does not save it, so an alert restored from JSON gets a new value.
     */
    private int uniqueId = random.nextInt();

    private Alert() {
    }

    public CharSequence getHtmlTitle(Resources res) {
        // The resource string takes the friend name as its first and the clip name as its second
        // format argument; null names become empty strings so the text never shows "null".
        if (res != null && type.getTitleRes() > 0) {
            String _friend = (friendName != null ? friendName : "");
            String _clip = (clipName != null ? clipName : "");
            return Html.fromHtml(res.getString(type.getTitleRes(), _friend, _clip));
        } else if (clipName != null) {
            // Every occurrence of the clip name in the message is bolded, e.g. message "Ann shared
            // Foo" with clipName "Foo" becomes "Ann shared <b>Foo</b>", and the whole message is
            // then parsed as HTML.
            String boldClip = "<b>" + clipName + "</b>";
            return Html.fromHtml(message.replace(clipName, boldClip));
        } else {
            return message;
        }
    }

    public CharSequence getHtmlBody(Resources res) {
        // res is used without a null test here, so callers must pass a non-null Resources when the
        // type has a short title resource.
        if (type.getShortTitleRes() > 0) {
            String _friend = (friendName != null ? friendName : "");
            return Html.fromHtml(res.getString(type.getShortTitleRes(), _friend));
        } else {
            return message;
        }
    }

    public CharSequence getHtmlSummary(Resources res) {
        // toString flattens the styled title to plain text before wrapping it in <em>, so a bolded
        // clip name becomes part of one italic run.
        if (type.isPushEnabled()) {
            if (attachedItem != null) {
                return Html.fromHtml(
                        "<em>" + getHtmlTitle(res).toString() + "</em> \u2022 " +
                                attachedItem.getDescription());
            } else {
                return getHtmlTitle(res).toString();
            }
        } else {
            if (attachedItem != null) {
                return Html.fromHtml(
                        "<em>" + attachedItem.getTitle() + "</em>" + " \u2022 " +
                                attachedItem.getDescription());
            } else {
                // Non-push types with no attached clip have no summary, so callers must handle
                // null.
                return null;
            }
        }
    }

    public int getUniqueId() {
        return uniqueId;
    }

    public String getVersion() {
        return version;
    }

    public NotificationType getType() {
        return type;
    }

    public boolean isUnread() {
        return unread;
    }

    public String getCreatedText() {
        return FormatUtils.timeAgo(created);
    }

    public String getClipId() {
        return clipId;
    }

    public String getFriendId() {
        return friendId;
    }

    public String getFriendName() {
        return friendName;
    }

    public int getFollowUpCount() {
        return followUpCount;
    }

    public Clip getAttachedItem() {
        return attachedItem;
    }

    public void setAttachedItem(Clip clip) {
        // Do a sanity check to ensure that the IDs match.
        if (clip != null && clip.getId().equals(clipId)) {
            this.attachedItem = clip;
            // Replacing clipName makes later titles and toJson use the attached clip's title
            // instead of the name from the server.
            this.clipName = clip.getTitle();
        } else {
            // A null or mismatched clip clears the attachment but keeps clipId and clipName as
            // they were.
            this.attachedItem = null;
        }
    }

    public static Alert fromJson(JSONObject json) throws JSONException {
        Alert alert = new Alert();
        try {
            // getString throws JSONException when "type" is missing; only a present but
            // unrecognised name falls back to UNKNOWN.
            alert.type = NotificationType.valueOf(json.getString("type"));
        } catch (IllegalArgumentException e) {
            alert.type = NotificationType.UNKNOWN;
        }
        // "message", "unread" and "created" are required; a missing one throws JSONException out
        // of fromJson.
        alert.message = json.getString("message");
        alert.unread = json.getBoolean("unread");
        String dateStr = json.getString("created");
        if (dateStr != null) {
            try {
                alert.created = FormatUtils.getUtcDateFormat().parse(dateStr);
            } catch (ParseException e) {
                // An unparseable date leaves created null, and toJson then omits "created".
                alert.created = null;
            }
        }
        if (json.has("data")) {
            JSONObject data = json.getJSONObject("data");
            if (data != null) {
                if (data.has("friend")) {
                    JSONObject friend = data.getJSONObject("friend");
                    // Both keys must be present, so friendId and friendName are either both set or
                    // both left null; the clip block below follows the same rule.
                    if (friend != null && friend.has("name") && friend.has("_id")) {
                        alert.friendId = friend.getString("_id");
                        alert.friendName = friend.getString("name");
                    }
                }
                if (data.has("clip")) {
                    JSONObject clip = data.getJSONObject("clip");
                    if (clip != null && clip.has("name") && clip.has("_id")) {
                        alert.clipId = clip.getString("_id");
                        alert.clipName = clip.getString("name");
                    }
                }
                if (data.has("follow_up_count")) {
                    // Stays 0 when absent, and toJson writes it only when above 0.
                    alert.followUpCount = data.getInt("follow_up_count");
                }
            }
        }
        return alert;
    }

    /**
     * Returns null unless the intent carries "alert". Each other field is set only when its extra
     * is present, except type, which falls back to UNKNOWN.
     */
    public static Alert fromIntent(Intent intent) {
        Alert alert = null;
        if (intent.hasExtra("alert")) {
            alert = new Alert();
            alert.message = intent.getStringExtra("alert");
            if (intent.hasExtra("cid")) {
                alert.clipId = intent.getStringExtra("cid");
            }
            if (intent.hasExtra("nid")) {
                String nidStr = intent.getStringExtra("nid");
                try {
                    // A non-numeric nid keeps the random id drawn at construction.
                    alert.uniqueId = Integer.parseInt(nidStr);
                } catch (NumberFormatException e) {
                }
            }
            if (intent.hasExtra("v")) {
                alert.version = intent.getStringExtra("v");
            }
            if (intent.hasExtra("t")) {
                String tStr = intent.getStringExtra("t");
                try {
                    // Here the type arrives as a numeric id rather than the enum name used in
                    // JSON; a non-numeric value gives UNKNOWN.
                    alert.type = NotificationType.fromTypeId(Integer.parseInt(tStr));
                } catch (NumberFormatException e) {
                    alert.type = NotificationType.UNKNOWN;
                }
            } else {
                alert.type = NotificationType.UNKNOWN;
            }
            if (intent.hasExtra("fid")) {
                alert.friendId = intent.getStringExtra("fid");
            }
            if (intent.hasExtra("fname")) {
                alert.friendName = intent.getStringExtra("fname");
            }
        }
        return alert;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // Written as the enum name, which fromJson reads back through valueOf.
            json.put("type", type.toString());
            json.put("unread", unread);
            json.put("message", message);
            if (created != null) {
                json.put("created", FormatUtils.getUtcDateFormat().format(created));
            }
            // The data object is written only when a friend or clip name exists, so a follow-up
            // count on an alert with neither name is not saved.
            if ((friendName != null) || (clipName != null)) {
                JSONObject data = new JSONObject();
                if (friendName != null) {
                    JSONObject friend = new JSONObject();
                    friend.put("_id", friendId);
                    friend.put("name", friendName);
                    data.put("friend", friend);
                }
                if (clipName != null) {
                    JSONObject clip = new JSONObject();
                    clip.put("_id", clipId);
                    clip.put("name", clipName);
                    data.put("clip", clip);
                }
                if (followUpCount > 0) {
                    data.put("follow_up_count", followUpCount);
                }
                json.put("data", data);
            }
        } catch (JSONException e) {
            // Any put failure discards the partial object and returns null.
            return null;
        }
        return json;
    }
}
