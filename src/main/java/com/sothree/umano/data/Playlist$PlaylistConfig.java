package com.sothree.umano.data;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.sothree.umano.R;

import org.json.JSONException;
import org.json.JSONObject;

public class Playlist$PlaylistConfig implements Parcelable {
    public static final Parcelable.Creator<Playlist$PlaylistConfig> CREATOR = new PlaylistConfigCreator();
    public String id;
    public String title;
    public PlaylistType type;

    public Playlist$PlaylistConfig(PlaylistType type) {
        // Both the id and the title are the type's string form.
        this(type.toString(), type, type.toString());
    }
    
    public Playlist$PlaylistConfig(PlaylistType type, Resources r) {
        this(type, r, "");
    }
    
    public Playlist$PlaylistConfig(PlaylistType type, Resources r, String data) {
        // The title is empty when the type has no title resource. r is read only when titleRes >
        // 0.
        this(type.toString() + data, type,  type.titleRes > 0 ? r.getString(type.titleRes) : "");
    }
    
    public Playlist$PlaylistConfig(Channel source, Resources r) {
        // Without Resources, the title falls back to the channel's name.
        this(PlaylistType.CHANNEL.toString() + source.getId(), PlaylistType.CHANNEL, r == null ? source.getName() : r.getString(R.string.lbl_pager_feed));
    }
    
    public Playlist$PlaylistConfig(String name) {
        this(PlaylistType.SEARCH.toString() + name, PlaylistType.SEARCH, name);
    }
    
    public Playlist$PlaylistConfig(String id, PlaylistType type, String title) {
        this.id = id;
        this.title = title;
        this.type = type;
    }
    
    public String getContentId() {
        // The id minus its type prefix. A SEARCH config for "jazz" gives back "jazz".
        return id.substring(type.toString().length());
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order id, type, title must match the order in which CREATOR reads them back.
        dest.writeString(id);
        dest.writeSerializable(type);
        dest.writeString(title);
    }

    private JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("id", id);
            obj.put("title", title);
            // fromJson reads this back with valueOf, so it round-trips only while toString returns
            // the constant's name.
            obj.put("type", type.toString());
        } catch (JSONException e) {
            obj = null;
        }
        return obj;
    }

    /**
     * Returns null for a null object or when any key is missing.
     */
    public static Playlist$PlaylistConfig fromJson(JSONObject obj) {
        Playlist$PlaylistConfig config = null;
        if(obj != null) {
            try {
                String id = obj.getString("id");
                String title = obj.getString("title");
                PlaylistType type = PlaylistType.valueOf(obj.getString("type"));
                config = new Playlist$PlaylistConfig(id, type, title);
            } catch (JSONException e) {
            }
        }
        return config;
    }
    
    @Override
    public int hashCode() {
        // Hashing and equality both use id alone, so configs with equal ids collide as the same
        // key.
        return id.hashCode();
    }
    
    @Override
    public String toString() {
        return toJson().toString();
    }
    
    @Override
    public boolean equals(Object o) {
        return o instanceof Playlist$PlaylistConfig && id != null ? id.equals(((Playlist$PlaylistConfig)o).id) : false;
    }
}
