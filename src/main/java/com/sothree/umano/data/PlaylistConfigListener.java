/*
 * Callback for playlist load, update and removal events, each identified by a
 * Playlist.PlaylistConfig; updates also carry a justAppendedItems flag.
 */
package com.sothree.umano.data;

public interface PlaylistConfigListener {
    void onPlaylistLoaded(Playlist.PlaylistConfig config);
    void onPlaylistUpdated(Playlist.PlaylistConfig config, boolean justAppendedItems);
    void onPlaylistRemoved(Playlist.PlaylistConfig config);
}
