/*
 * Removes a clip when the list reports a removal at a position, keeping that clip and its position
 * in the fragment's removedClips so an undo popup can restore it. The map is cleared first, so
 * only the latest removal can be undone. The popup is built once and reused. Its undo button and
 * its dismissal both go to listeners that hold this object and reach the fragment through its
 * field.
 */
package com.sothree.umano.fragments;

import android.util.Log;
import android.view.Gravity;

import com.mobeta.android.dslv.u;
import com.sothree.umano.AppEnvironment;
import com.sothree.umano.R;
import com.sothree.umano.activities.HomeActivity;
import com.sothree.umano.dialog.TimedPopupWindow;

class ClipRemoveListener implements u {
    final PlaylistFragment fragment;

    ClipRemoveListener(PlaylistFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void a_(int position) {
        if (AppEnvironment.isDevModeEnabled()) {
            Log.d("MyPlaylistFragment", "Remove clip from pos: " + position);
        }
        // remove clip and save state
        synchronized (fragment.removedClips) {
            // evict previous state
            fragment.removedClips.clear();
            // verify listAdapter
            if (fragment.playlistAdapter == null || fragment.playlistAdapter.getItem(position) == null) {
                // With no adapter or no item at the position, nothing is removed and no popup is
                // shown, but the earlier undo state has already been dropped.
                return;
            }
            // save last removed state
            fragment.removedClips.put(position, (String) fragment.playlistAdapter.getItem(position));
            // save playlist w/ deleted clip
            fragment.playlistManager.removeClipFromMyPlaylist(fragment.removedClips.get(position),
                    fragment.getResources());
            // update the listAdapter
            fragment.playlistAdapter.notifyDataSetChanged();
            // show the empty state once the playlist is empty
            if (fragment.playlist.size() == 0) {
                fragment.showEmptyState();
            }
        }
        // show undo popup
        if (fragment.undoPopup == null) {
            // Created on the first removal and kept, so later removals reuse the same popup and
            // listeners.
            fragment.undoPopup = new TimedPopupWindow(fragment.getActivity(),
                    R.string.lbl_undo_removed, R.drawable.ic_action_undo,
                    R.string.btn_undo, new UndoClickListener(this));
            fragment.undoPopup.setOnDismissListener(new UndoDismissListener(this));
        }
        // A popup that is already showing is left as it is, so a second removal during that time
        // only replaces the stored clip. The popup appears only when the fragment is attached to a
        // HomeActivity.
        if (!fragment.undoPopup.isShowing()
                && fragment.getActivity() != null
                && fragment.getActivity() instanceof HomeActivity) {
            // lift the popup above the bottom edge by the popup offset
            int magicNumber = fragment.getResources().getDimensionPixelOffset(
                    R.dimen.popup_offset);
            // Anchored bottom-center on the list view, raised by the popup_offset dimension in
            // pixels.
            fragment.undoPopup.showAtLocation(fragment.listView,
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, magicNumber);
        }
    }
}
