/*
 * Holds a label, a named grouping with an id, parsed from JSON and written back to JSON for
 * parceling and toString. The id can come under either "_id" or "id", and toJson chooses the key
 * depending on whether a description is present. Equality and hashing use the id alone.
 */
package com.sothree.umano.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Label implements Parcelable {
    private String name;
    private String id;
    private String description;
    private int count = -1;
    private String imageUrl;
    private String twitter;
    
    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
    
    public static Label fromJson(JSONObject obj) throws JSONException {
        Label list = new Label();

        list.name = obj.getString("name");
        // "_id" wins when both keys exist; with neither key, getString throws.
        if(obj.has("_id"))
            list.id = obj.getString("_id");
        else
            list.id = obj.getString("id");
        if(obj.has("description"))
            list.description = obj.getString("description");
        if(obj.has("count"))
            list.count = obj.getInt("count");
        if(obj.has("image_url"))
            list.imageUrl = obj.getString("image_url");
        if(obj.has("twitter"))
        	list.twitter = obj.getString("twitter");

        return list;
    }
    
    public Label() { }
    
    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("name", name);
            // Without a description the id goes under "id"; with one, it goes under "_id" next to
            // the description. fromJson reads either key, so the id survives a round trip.
            if(description == null)
                obj.put("id", id);
            else {
                obj.put("_id", id);
                obj.put("description", description);
            }
            // -1 means unknown and is left out, so fromJson leaves the count at -1 again.
            if(count >= 0)
            	obj.put("count", count);
            if(imageUrl != null)
            	obj.put("image_url", imageUrl);
            if(!TextUtils.isEmpty(twitter))
            	obj.put("twitter", twitter);
        } catch (JSONException e) {
            obj = null;
        }
        return obj;
    }
    
    @Override
    public boolean equals(Object o) {
        boolean ret = false;
        if(o instanceof Label) {
            Label label = (Label)o;
            // id must be non-null on this side, or a NullPointerException follows.
            ret = id.equals(label.getId());
        }
        return ret;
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
    
    public static final Parcelable.Creator<Label> CREATOR = new LabelCreator();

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
