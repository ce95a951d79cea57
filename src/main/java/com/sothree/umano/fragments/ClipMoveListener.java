/*
 * Reacts to a list reorder callback by moving the clip at the old adapter position to the new
 * position in the fragment's playlist, saving the playlist through the playlist manager and
 * redrawing the list.
 */
package com.sothree.umano.fragments;

import android.util.Log;

import com.mobeta.android.dslv.p;
import com.sothree.umano.AppEnvironment;

class ClipMoveListener implements p {
    private final PlaylistFragment fragment;

    ClipMoveListener(PlaylistFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void a_(int from, int to) {
        // A drop at the same index changes nothing, so no save or redraw happens.
        if (from != to) {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.d("MyPlaylistFragment", "Move clip from: " + from  + ", to: " + to);
            }
            // The clip id is read by its old position before moveItem reorders the playlist.
            String clipId = (String) fragment.playlistAdapter.getItem(from);
            fragment.playlist.moveItem(clipId, to);
            fragment.playlistManager.putPlaylist(fragment.playlist, null);
            fragment.playlistAdapter.notifyDataSetChanged();
        }
    }
}
