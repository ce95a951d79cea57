package com.sothree.umano.fragments;

import android.widget.PopupWindow;

/**
 * Runs however the popup closes, including after an undo click. Saving, syncing and clearing the
 * undo state happen here.
 */
class UndoDismissListener implements PopupWindow.OnDismissListener {
    private final ClipRemoveListener parent;

    UndoDismissListener(ClipRemoveListener parent) {
        this.parent = parent;
    }

    @Override
    public void onDismiss() {
        // undo is no longer offered: save and sync the playlist
        parent.fragment.playlistManager.putPlaylist(parent.fragment.playlist, null);
        parent.fragment.downloadManager.syncPlaylist(parent.fragment.playlist);
        // clear removed clips state
        parent.fragment.removedClips.clear();
    }

}
