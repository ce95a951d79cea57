/*
 * Keeps an ordered list of clip ids, inherited from ObservableList, together with a queue of
 * pending PlaylistAction edits that have not yet been synced with the server. applyChange records
 * edits, and an add and a remove of the same clip cancel each other out instead of both being
 * queued. The id, type and title are fixed from the PlaylistConfig at construction, while the
 * config itself can later be replaced with one that keeps that id and type. For MY_PLAYLIST the
 * inherited id serves as the data version, with -1 meaning not loaded; other types expire on the
 * inherited timestamp rules and also whenever edits are pending. Every access to the pending queue
 * locks on the queue list itself.
 */
package com.sothree.umano.data;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.sothree.umano.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Playlist contains everything necessary to identify a Playlist as well as
 * the changes made to the contents of the Playlist, since the Playlist may be
 * in a state out-of-sync with the server.
 *
 */
public class Playlist extends ObservableList<String> {
    /**
     * Not final, because setConfig swaps it; the final fields below keep the identity set at
     * construction.
     */
    private PlaylistConfig config;
    private final PlaylistType type;
    private final String playlistId;
    private final String title;
    private String origin;
    /**
     * Also the lock object for every synchronized block here, so it is changed in place instead of
     * being reassigned.
     */
    private List<PlaylistAction> items;

    public String getPlaylistId() {
        return playlistId;
    }

    /**
     * Returns the name sans the corresponding PlaylistType specifier portion
     * in the ID.
     *
     * @return the name excluding any PlaylistType specifiers
     */
    public String getContentId() {
        return config.getContentId();
    }
    
    public PlaylistType getType() {
        return type;
    }
    
    /**
     * Returns a user-friendly label for this playlist that should be suitable
     * for displaying to an end-user
     *
     * @return A user-friendly label describing this playlist
     */
    public String getTitle() {
        return title;
    }
    
    /**
     * Gets the item ID at the specified index.
     *
     * @param index index of the item.
     * @return item at the index or null if the index returned no item.
     */
    public String getItem(int index) {
        // An index out of range gives null instead of throwing; for example, index 3 on a list of
        // size 3 returns null.
        return size() > index && index >= 0 ? get(index) : null;
    }

    public List<PlaylistAction> getItems() {
        // Returns the live queue, the same object used as the lock, not a copy.
        synchronized(items) {
            if(items == null)
                items = new ArrayList<PlaylistAction>();
            return items;
        }
    }

    public int getItemCount() {
        synchronized(items) {
            return items != null ? items.size() : 0;
        }
    }

    public void setItems(List<PlaylistAction> items) {
        synchronized(this.items) {
            if(items == null)
                items = new ArrayList<PlaylistAction>();

            // Builds the new list before clearing, so setItems(this.items) still works, and each
            // action is recreated so two playlists never share action objects.
            List<PlaylistAction> rebuilt = new ArrayList<PlaylistAction>(items.size());
            for(PlaylistAction id : items)
                rebuilt.add(new PlaylistAction(id.type, id.clipId, id.timestamp));
            // Clears and refills rather than reassigning, which keeps the lock object the same.
            this.items.clear();
            this.items.addAll(rebuilt);
        }
    }

    public void addItems(List<PlaylistAction> items) {
        synchronized(this.items) {
            if(items != null) {
                if(this.items == null)
                    this.items = new ArrayList<PlaylistAction>();

                // Appends the actions as given, without the add/remove cancelling that applyChange
                // performs.
                this.items.addAll(items);
            }
        }
    }

    public boolean hasItems() {
        // Pending edits make the playlist count as modified, and isExpired relies on this for
        // non-MY_PLAYLIST types.
        return !items.isEmpty();
    }

    public boolean isMyPlaylist() {
        return PlaylistType.MY_PLAYLIST.equals(type);
    }

    public PlaylistConfig getConfig() {
        return config;
    }

    /**
     * The queue takes the title of the config of the playlist it was filled from; the config's
     * id and type stay the queue's own, so pages read by config.id find the queue's clips.
     */
    public void setConfig(PlaylistConfig config) {
        this.config = new PlaylistConfig(playlistId, type, config.title);
    }

    /**
     * Where the items came from; the queue takes it over together with the items.
     */
    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }
    
    public void moveItem(String id, int index) {
        synchronized(listeners) {
            // Listeners are detached around remove so they do not see the removal; they are
            // restored before add(index, id), and one MOVE action with a null clip id is queued
            // for the whole move.
            List<ChangeListener> l = new ArrayList<ChangeListener>(listeners.size());
            for(ChangeListener listener : listeners) {
                l.add(listener);
            }
            listeners.clear();
            remove(id);
            listeners.addAll(l);
            add(index, id);
            applyChange(ListChangeType.MOVE, null);
        }
    }
    
    /**
     * Creates a copy of this playlist allowing theoretical copies to be
     * "manipulated" without having to worry about messing up the cache.
     * Listeners are not copied and must be added to the new copy if they are
     * desired.
     *
     * @return a copy of this playlist
     */
    public Playlist copy() {
        Playlist copy = new Playlist(config);
        copy.setName(name);
        copy.addAll(this);
        copy.setId(id);
        // setItems recreates each action, so edits to the copy's queue leave this playlist's queue
        // alone.
        copy.setItems(items);
        copy.timestamp = timestamp;
        return copy;
    }

    public void copyFrom(Playlist playlistSource) {
        super.copyFrom(playlistSource);
        // Inherited state first, then the pending actions, which are recreated through setItems.
        setItems(playlistSource.items);
    }

    Playlist(PlaylistConfig config) {
        // Requires the id, type and title, because the final fields below are copied from them.
        if(config == null || config.id == null || config.type == null || config.title == null)
            throw new IllegalArgumentException();

        this.config = config;
        this.playlistId = config.id;
        this.type = config.type;
        this.title = config.title;

        setName(null);
        setId(-1);

        // Created here so the synchronized(items) blocks always have a lock object.
        items = new ArrayList<PlaylistAction>();
    }
    
    @Override
    public String toString() {
        return "Playlist {ID: " + playlistId + 
               ", Title: " + title + 
               ", DataVersion: " + id + 
               ", isModified: " + !items.isEmpty() + 
               ", Size: " + size() + 
               ", Last Network Fetch Time: " + timestamp + 
               ", isLoaded: " + hasTimestamp() + 
               "}";
    }
    
    @Override
    public Object clone() {
        return copy();
    }

    public JSONArray toJsonArray() {
        JSONArray list = new JSONArray();
        for(String id : this) {
            list.put(id);
        }
        return list;
    }
    
    private void queueAdd(String id) {
        synchronized (items) {
            if (id != null) {
                // A pending REMOVE of the same clip is dropped instead of queueing an ADD; for
                // example, removing "c1" and then adding it again leaves nothing pending for "c1".
                // Only the first match is cancelled.
                Iterator<PlaylistAction> itr = items.listIterator();
                while (itr.hasNext()) {
                    PlaylistAction action = itr.next();
                    if (id.equals(action.clipId) && ListChangeType.REMOVE.equals(action.type)) {
                        itr.remove();
                        return;
                    }
                }
                items.add(new PlaylistAction(ListChangeType.ADD, id));
            }
        }
    }

    private void queueRemove(String id) {
        synchronized(items) {
            if(id == null)
                return;

            // Mirrors queueAdd: a pending ADD of the same clip is cancelled instead of queueing a
            // REMOVE.
            Iterator<PlaylistAction> itr = items.listIterator();
            while(itr.hasNext()) {
                PlaylistAction action = itr.next();
                if(id.equals(action.clipId) && ListChangeType.ADD.equals(action.type)) {
                    itr.remove();
                    return;
                }
            }
            items.add(new PlaylistAction(ListChangeType.REMOVE, id));
        }
    }

    public void applyChange(ListChangeType changeType, String id) {
        if(changeType != null) {
            if(ListChangeType.ADD.equals(changeType)) {
                queueAdd(id);
            } else if(ListChangeType.REMOVE.equals(changeType)) {
                queueRemove(id);
            } else {
                synchronized (items) {
                    // Other change types, such as MOVE, are always appended without cancelling
                    // anything.
                    items.add(new PlaylistAction(changeType, id));
                }
            }
        }
    }
    
    public void clearItems() {
        synchronized(items) {
            if(items != null) {
                items.clear();
            }
        }
    }
    
    @Override
    public void clear() {
        // Pending edits are cleared along with the contents, so an emptied list carries no
        // leftover actions.
        clearItems();
        super.clear();
    }

    @Override
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        // A timestamp of zero or less also resets the version id to -1, which marks MY_PLAYLIST as
        // not loaded.
        if (timestamp <= 0) {
            id = -1;
        }
    }

    @Override
    public boolean isExpired() {
        // MY_PLAYLIST expires only on its version id; other types expire when the base rule says
        // so or when edits are pending.
        if (PlaylistType.MY_PLAYLIST.equals(type)) {
            // My Playlist is always expired if it hasn't loaded the data
            return id == -1;
        } else {
            return super.isExpired() || hasItems();
        }
    }

    @Override
    public void invalidate() {
        if (PlaylistType.MY_PLAYLIST.equals(type)) {
            // MY_PLAYLIST is invalidated by resetting its version id instead of using the base
            // rule.
            id = -1;
        } else {
            super.invalidate();
        }
    }

    @Override
    public boolean hasTimestamp() {
        if (PlaylistType.MY_PLAYLIST.equals(type)) {
            // Version is ID
            return id != -1;
        } else {
            return super.hasTimestamp();
        }
    }

    public static class PlaylistConfig implements Parcelable {
        public static final Parcelable.Creator<PlaylistConfig> CREATOR = new PlaylistConfigCreator();
        public String id;
        public String title;
        public PlaylistType type;

        public PlaylistConfig(PlaylistType type) {
            // Uses the type's text for both the id and the title.
            this(type.toString(), type, type.toString());
        }
    
        public PlaylistConfig(PlaylistType type, Resources r) {
            this(type, r, "");
        }
    
        public PlaylistConfig(PlaylistType type, Resources r, String data) {
            // r must be non-null whenever the type has a title resource.
            this(type.toString() + data, type,  type.titleRes > 0 ? r.getString(type.titleRes) : "");
        }
    
        public PlaylistConfig(Channel source, Resources r) {
            // A null Resources falls back to the channel's own name as the title; otherwise the
            // title is a fixed resource string.
            this(PlaylistType.CHANNEL.toString() + source.getId(), PlaylistType.CHANNEL, r == null ? source.getName() : r.getString(R.string.lbl_pager_feed));
        }
    
        public PlaylistConfig(String name) {
            this(PlaylistType.SEARCH.toString() + name, PlaylistType.SEARCH, name);
        }
    
        public PlaylistConfig(String id, PlaylistType type, String title) {
            this.id = id;
            this.title = title;
            this.type = type;
        }
    
        public String getContentId() {
            // Strips the type-text prefix that the constructors add; for an id built as type text
            // plus "abc", it returns "abc".
            return id.substring(type.toString().length());
        }
    
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
            dest.writeSerializable(type);
            dest.writeString(title);
        }

        private JSONObject toJson() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("id", id);
                obj.put("title", title);
                obj.put("type", type.toString());
            } catch (JSONException e) {
                obj = null;
            }
            return obj;
        }

        public static PlaylistConfig fromJson(JSONObject obj) {
            PlaylistConfig config = null;
            if(obj != null) {
                try {
                    String id = obj.getString("id");
                    String title = obj.getString("title");
                    // A type name that is not in PlaylistType makes valueOf throw
                    // IllegalArgumentException, which is not caught here.
                    PlaylistType type = PlaylistType.valueOf(obj.getString("type"));
                    config = new PlaylistConfig(id, type, title);
                } catch (JSONException e) {
                }
            }
            // null when obj is null or a key is missing.
            return config;
        }
    
        @Override
        public int hashCode() {
            // id must be non-null here.
            return id.hashCode();
        }
    
        @Override
        public String toString() {
            return toJson().toString();
        }
    
        @Override
        public boolean equals(Object o) {
            // Equality is by id alone; a config with a null id equals nothing.
            return o instanceof PlaylistConfig && id != null ? id.equals(((PlaylistConfig)o).id) : false;
        }
    }
}
