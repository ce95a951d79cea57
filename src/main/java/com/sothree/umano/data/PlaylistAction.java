package com.sothree.umano.data;

/**
 * One change to My Playlist that is kept (in the playlist_actions table) until the sync has sent
 * the playlist to the server. The type is stored under its name and read back with
 * ListChangeType.valueOf; the timestamp is in milliseconds.
 */
public class PlaylistAction {

    public final ListChangeType type;
    public final String clipId;
    public final long timestamp;

    public PlaylistAction(ListChangeType type, String clipId) {
        this(type, clipId, System.currentTimeMillis());
    }

    public PlaylistAction(ListChangeType type, String clipId, long timestamp) {
        this.type = type;
        this.clipId = clipId;
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        return type + " " + clipId + " at " + timestamp;
    }
}
