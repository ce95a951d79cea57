package com.sothree.umano.fragments;

import android.view.View;

/**
 * Puts the last removed clip back at its old index, clamped to the playlist size, then saves and
 * closes the popup.
 */
class UndoClickListener implements View.OnClickListener {

    private final ClipRemoveListener parent;

    UndoClickListener(ClipRemoveListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(View view) {
        // restore state, reset removed clips list
        synchronized (parent.fragment.removedClips) {
            if (parent.fragment.removedClips.size() == 0) {
                // This returns from onClick, so the popup is not dismissed on this path.
                return;
            }
            // The map holds at most one entry, so key 0 is the removed clip's old position.
            String clipId = parent.fragment.removedClips.get(parent.fragment.removedClips.keyAt(0));
            // cancel undo action if clip is already in playlist
            if (parent.fragment.playlist.contains(clipId)) {
                parent.fragment.removedClips.clear();
                return;
            }
            // clamp the last known position of the removed clip to the playlist size
            int pos = 0;
            // For example, a clip removed at 7 from a list now holding 5 goes back at 5, the end.
            // A negative key inserts at 0.
            if (parent.fragment.removedClips.keyAt(0) > parent.fragment.playlist.size()) {
                pos = parent.fragment.playlist.size();
            } else if (parent.fragment.removedClips.keyAt(0) >= 0) {
                pos = parent.fragment.removedClips.keyAt(0);
            }
            // restore clip to playlist
            parent.fragment.playlistManager.insertClipInMyPlaylist(clipId, pos, parent.fragment.getResources());
            // clear state
            parent.fragment.removedClips.clear();
            // notify listAdapter so it re-renders the new list
            parent.fragment.playlistAdapter.notifyDataSetChanged();
            // save updated playlist
            parent.fragment.playlistManager.putPlaylist(parent.fragment.playlist, null);
            // check if playlist should be refreshed
            if (parent.fragment.playlist.size() == 1) {
                // A size of 1 means the playlist was empty before this undo.
                parent.fragment.refresh(false);
            }
        }
        // close popup
        if (parent.fragment.undoPopup != null && parent.fragment.undoPopup.isShowing()) {
            parent.fragment.undoPopup.dismiss();
        }
    }

}
