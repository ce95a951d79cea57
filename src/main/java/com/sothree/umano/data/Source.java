/*
 * Holds a clip source, parsed from JSON with its id under "id" or "_id", optional details and a
 * nested stats object, and written back the same way for toString and parceling. Integer fields
 * use -1 to mean unknown, and toJson leaves such fields out, so they stay -1 after a round trip.
 * fromJson returns null instead of a Source when the JSON has no id at all.
 */
package com.sothree.umano.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Source implements Parcelable {
    private final String id;
    private final String name;
    private String description;
    private int count = -1;
    private String imageUrl;
    private String url;

    private int likes = -1;
    private int listens = -1;
    private int shares = -1;

    public Source(String id, String name) {
        this.id = id;
        this.name = name;
    }
    
    public static Source fromJson(JSONObject obj) throws JSONException {
        Source source = null;
        String id = null;
        // "id" is preferred over "_id"; with neither, fromJson returns null, while a missing
        // "name" on a found id throws.
        if(obj.has("id"))
            id = obj.getString("id");
        else if(obj.has("_id"))
            id = obj.getString("_id");

        if(id != null) {
            source = new Source(id, obj.getString("name"));

            if(obj.has("count"))
                source.count = obj.getInt("count");
            if(obj.has("url"))
                source.url = obj.getString("url");
            if(obj.has("description"))
                source.description = obj.getString("description");
            if(obj.has("image_url"))
                source.imageUrl = obj.getString("image_url");

            if(obj.has("stats")) {
                // Each stat that is missing from the nested object stays at -1.
                JSONObject stats = obj.getJSONObject("stats");

                if(stats.has("likes"))
                    source.likes = stats.getInt("likes");
                if(stats.has("listens"))
                    source.listens = stats.getInt("listens");
                if(stats.has("shares"))
                    source.shares = stats.getInt("shares");
            }
        }

        return source;
    }
    
    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            if(id != null)
                obj.put("id", id);
            if(name != null)
                obj.put("name", name);
            // An unknown count is left out, so fromJson leaves it at -1 again.
            if(count != -1)
                obj.put("count", count);
            if (url != null)
                obj.put("url", url);
            if (description != null)
                obj.put("description", description);
            if (imageUrl != null)
                obj.put("image_url", imageUrl);

            // A stats object is written only when at least one stat is known; with only likes set
            // to 5 it becomes {"likes":5}.
            if(likes != -1 || listens != -1 || shares != -1) {
                JSONObject stats = new JSONObject();
                if(likes != -1)
                    stats.put("likes", likes);
                if(listens != -1)
                    stats.put("listens", listens);
                if(shares != -1)
                    stats.put("shares", shares);
                obj.put("stats", stats);
            }
        } catch (JSONException e) {
            obj = null;
        }
        return obj;
    }

    @Override
    public String toString() {
        JSONObject json = toJson();
        return json != null ? json.toString() : null;
    }

    public static final Parcelable.Creator<Source> CREATOR = new SourceCreator();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // toString is toJson's text or null, and nothing is written when it is null.
        String json = toString();
        if(json != null) {
            dest.writeString(json);
        }
    }
}
