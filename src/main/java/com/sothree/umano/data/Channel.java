/*
 * Holds a channel or user profile that is parsed from JSON, refreshed by merging in newer copies
 * with the same id, and written back to JSON, which is also what gets parceled. Channels made from
 * users carry an id with a "u" prefix, which fromUserId and fromUser add and getUserId strips. A
 * null subscribed flag means the state has not been fetched yet, and isStale treats that as a
 * reason to reload.
 */
package com.sothree.umano.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Channel implements Parcelable {
    private String id;
    private String name;
    private String username;
    private String description;
    private String hint;
    private String url;
    private String imageUrl;
    private String profileImageUrl;
    /**
     * Boxed so that null can mean "not fetched"; isSubscribed reads null as false, and isStale
     * reads it as stale.
     */
    private Boolean subscribed;
    /**
     * -1 means the count is unknown; setSubscribed leaves a negative count alone, and mergeFrom
     * will not copy one in.
     */
    private int subscriberCount = -1;
    private String twitter;
    /**
     * Milliseconds since the epoch, compared against the current time in isStale.
     */
    private long lastNetworkFetchTime = 0;
    
	public String getUserId() {
        // Only ids starting with "u" belong to users, so "u42" gives "42" and any other id, or a
        // null id, gives null.
        return id != null && id.startsWith("u") ? id.substring(1) : null;
    }

    public String getName() {
        return name == null ? "" : name;
    }
    
	public String getUsername() {
        return username != null ? username : "";
    }

    public String getDescription() {
        return description;
    }

    public String getHint() {
    	return hint;
    }
    
    public String getUrl() {
        return url;
    }

    public String getId() {
        return id;
    }

    public String getSizedImageUrl() {
        return imageUrl + "?w=300&h=300";
    }

    public String getImageUrl() {
        return imageUrl != null ? imageUrl + "?dummy" : null;
    }

    public String getProfileImageUrl() {
        return profileImageUrl != null ? profileImageUrl + "?dummyprofile" : null;
    }
    
    public int getSubscriberCount() {
        return subscriberCount;
    }

    public boolean isSubscribed() {
        return subscribed != null ? subscribed : false;
    }
    
    public void setSubscribed(boolean value) {
        // Acts only on a real change, so calling it twice with the same value cannot shift the
        // count twice: for example, 10 subscribers goes to 11 on the first true and stays at 11 on
        // the second.
        if(value != isSubscribed()) {
            if(subscriberCount >= 0)
                subscriberCount = (value ? 1 : -1) + subscriberCount;
            subscribed = value;
        }
    }

    public String getTwitter() {
    	return TextUtils.isEmpty(twitter) ? null : twitter;
    }
    
	public void mergeFrom(Channel user) {
		// Merges only a channel with the same non-null id, and each field is taken only when the
		// other copy has it, so a partial copy never blanks out known data.
		if(id != null && user != null && id.equals(user.id)) {
	        if(user.name != null)
	            name = user.name;
	        if(user.username != null)
                username = user.username;
            if(user.description != null)
                description = user.description;
            if(user.url != null)
                url = user.url;
            if(user.imageUrl != null)
                imageUrl = user.imageUrl;
            if(user.profileImageUrl != null)
                profileImageUrl = user.profileImageUrl;
            if(user.subscribed != null)
                subscribed = user.subscribed;
            if(user.twitter != null)
            	twitter = user.twitter;
            if(user.hint != null)
            	hint = user.hint;
            // A count is copied only when it is known, so a -1 from a partial copy keeps the
            // current count.
            if(user.subscriberCount >= 0)
            	subscriberCount = user.subscriberCount;
            
            // Taken without any check, so after a merge the staleness check follows the other
            // copy's fetch time.
            lastNetworkFetchTime = user.lastNetworkFetchTime;
		}
	}
	    
	public static Channel fromUserId(String id, String name) {
        Channel user = null;

        if(id != null) {
        	user = new Channel();
            // The "u" prefix is what marks the channel as a user for getUserId.
            user.id = "u" + id;
            user.name = name;
        }

        return user;
    }

    public static Channel fromUser(User u) {
        Channel user = null;
        if(u == null)
            return user;

        user = new Channel();
        user.id = "u" + u.getMongoId();
        user.name = u.getName();
        user.profileImageUrl = u.getImageUrl();

        return user;
    }

    public static Channel fromJson(JSONObject obj) throws JSONException {
        Channel user = new Channel();
        if(obj.has("_id"))
            user.id = obj.getString("_id");
        if(obj.has("name"))
        	user.name = obj.getString("name");
        if(obj.has("username"))
            user.username = obj.getString("username");
        if(obj.has("description"))
        	user.description = obj.getString("description");
        if(obj.has("hint"))
        	user.hint = obj.getString("hint");
        if(obj.has("url"))
        	user.url = obj.getString("url");
        if(obj.has("image_url"))
        	user.imageUrl = obj.getString("image_url");
        if(obj.has("profile_image_url"))
        	user.profileImageUrl = obj.getString("profile_image_url");
        // A missing count becomes 0 instead of -1, so a parsed channel always has a count that
        // setSubscribed will adjust.
        if(obj.has("subscribers"))
        	user.subscriberCount = obj.getInt("subscribers");
        else
        	user.subscriberCount = 0;
        // Left null when absent, so isStale reports the channel as stale until the flag arrives.
        if(obj.has("subscribed"))
        	user.subscribed = obj.getBoolean("subscribed");
        else
        	user.subscribed = null;
        if(obj.has("twitter"))
        	user.twitter = obj.getString("twitter");
        // Without a stored fetch time, the channel counts as just fetched.
        if(obj.has("last_network_fetch_time"))
        	user.setLastNetworkFetchTime(obj.getLong("last_network_fetch_time"));
        else
        	user.setLastNetworkFetchTime(System.currentTimeMillis());
        
        return user;
    }
    private Channel() { }
    Channel(String id, String name) {
        this.id = id;
        this.name = name;
    }
    
    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
        	if(id != null)
        		obj.put("_id", id);
        	if(name != null)
        		obj.put("name", name);
        	if(username != null)
        	    obj.put("username", username);
        	if(url != null)
        		obj.put("url", url);
        	if(description != null)
        		obj.put("description", description);
        	if(hint != null)
        		obj.put("hint", hint);
        	if(imageUrl != null)
        		obj.put("image_url", imageUrl);
        	if(profileImageUrl != null)
        		obj.put("profile_image_url", profileImageUrl);
        	if(!TextUtils.isEmpty(twitter))
        		obj.put("twitter", twitter);
        	if(subscribed != null)
        		obj.put("subscribed", subscribed);
        	
        	// Always written, even at -1, so fromJson reads -1 back instead of falling back to 0.
        	obj.put("subscribers", subscriberCount);
        	obj.put("last_network_fetch_time", lastNetworkFetchTime);
        } catch (JSONException e) {
            // On failure the result is null; toString then returns null and writeToParcel writes
            // nothing.
            obj = null;
        }
        return obj;
    }

    @Override
    public boolean equals(Object o) {
        // Parsed as (instanceof && id != null) ? ... : false, so equality is by id alone, and a
        // channel with a null id equals nothing, not even itself.
        return o instanceof Channel && id != null ? id.equals(((Channel)o).id) : false;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public String toString() {
        JSONObject json = toJson();
        return json != null ? json.toString() : null;
    }

    public static final Parcelable.Creator<Channel> CREATOR = new ChannelCreator();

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
    
    public boolean isStale() {
    	// Stale if the subscription flag is unknown, if the last fetch is more than 1000*60*30 =
    	// 1,800,000 ms (30 minutes) old, or if a user channel has no profile image; for example, a
    	// fetch 31 minutes ago is stale.
    	boolean ret = subscribed == null;
    	if(!ret)
    		ret = (System.currentTimeMillis() - lastNetworkFetchTime) > (1000 * 60 * 30);
    	
    	if(!ret)
    		ret = getUserId() != null && profileImageUrl == null;

    	return ret;
    }
    
	public long getLastNetworkFetchTime() {
		return lastNetworkFetchTime;
	}

	public void setLastNetworkFetchTime(long lastNetworkFetchTime) {
		this.lastNetworkFetchTime = lastNetworkFetchTime;
	}
}
