/*
 * Represents a comment on a clip, parsed from JSON with a required author and an optional reply
 * target, and written back to JSON, which is also how it is parceled. The posted date uses the
 * shared UTC date format, and getPostedText shows it as relative time.
 */
package com.sothree.umano.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.sothree.umano.util.FormatUtils;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Comment implements Parcelable {
    private String id;
    private String clipId;
    private int time;
    private Date posted;
    private User user;
    private User replyUser;
    private String message;
    
    public String getId() {
		return id;
	}

	public String getClipId() {
		return clipId;
	}

	public String getMessage() {
        return message;
    }
    
    public User getUser() {
        return user;
    }
    
    public User getReplyUser() {
        return replyUser;
    }

    public String getPostedText() {
        // posted may be null when the server date could not be parsed or was never set.
        return FormatUtils.timeAgo(posted);
    }

    public static Comment fromJson(JSONObject obj) throws JSONException {
        Comment comment = new Comment();
        // message, time, posted and user are required. getString, getInt and
        // getJSONObject throw JSONException when they are absent. _id and clip_id may be
        // absent for a comment built locally, and are then left null.
        comment.id = obj.optString("_id", null);
        comment.clipId = obj.optString("clip_id", null);
        comment.message = obj.getString("message");
        comment.time = obj.getInt("time");
        String posted = obj.getString("posted");
        if(posted != null) {
            // A date that cannot be parsed leaves posted null instead of failing the whole
            // comment.
            try {
                comment.posted = FormatUtils.getUtcDateFormat().parse(posted);
            } catch (ParseException e) {
                comment.posted = null;
            }
        }
        comment.user = User.fromJson(obj .getJSONObject("user"));
        // The reply target is optional, and a malformed one is dropped instead of failing the
        // comment.
        if(obj.has("reply_user"))
        {
            try {
                comment.replyUser = User.fromJson(obj.getJSONObject("reply_user"));
            } catch (JSONException e) {
            	comment.replyUser = null;
            }
        }
        return comment;
    }
    
    private Comment() {

    }
    
    /**
     * For a locally built comment; id and clipId stay null and time starts at 0.
     */
    public Comment(User user, Date posted, String message) {
    	this.message = message;
    	this.user = user;
    	this.time = 0;
    	this.posted = posted;
    }

    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
        	// org.json drops a key whose value is null, so a local comment is written without _id
        	// or clip_id, which fromJson accepts through optString.
        	obj.put("_id", id);
        	obj.put("clip_id", clipId);
        	obj.put("message", message);
        	obj.put("time", time);
        	// user must be non-null here; a NullPointerException is not caught by the
        	// JSONException handler.
        	obj.put("user", user.toJson());
            if(replyUser != null)
                obj.put("reply_user", replyUser.toJson());
        	if(posted != null)
                obj.put("posted", FormatUtils.getUtcDateFormat().format(posted));
        } catch (JSONException e) {
            obj = null;
        }
        return obj;
    }

    public static final Parcelable.Creator<Comment> CREATOR = new CommentCreator();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        JSONObject json = toJson();
        if(json != null) {
            dest.writeString(json.toString());
        }
    }
}
