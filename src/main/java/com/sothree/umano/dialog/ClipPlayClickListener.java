/*
 * Handles the play button by playing through the host either by playlist position or by clip id,
 * dismissing the clip dialog on each path that reaches a play call.
 */
package com.sothree.umano.dialog;

import android.view.View;

import com.sothree.umano.data.Clip;
import com.sothree.umano.data.Playlist;

class ClipPlayClickListener implements View.OnClickListener {

    final ClipDialog clipDialog;
    final String playlistName;
    final int index;
    final String clipId;

    ClipPlayClickListener(ClipDialog clipDialog, String playlistName, int index, String clipId)
    {
        this.clipDialog = clipDialog;
        this.playlistName = playlistName;
        this.index = index;
        this.clipId = clipId;
    }

    @Override
    public void onClick(View view) {
        // A playlist name plus a position other than -1 means play from the playlist. Otherwise
        // the host plays the clip by clipId.
        if (playlistName != null && index != -1) {

            // The playlist may have changed since the dialog opened, so the clip now at index is
            // compared with the dialog's clip.
            Clip at = clipDialog.library.getClipAt(playlistName, index);

            // Same clip still at that index: play the playlist from there.
            if (clipDialog.clip.equals(at)) {

                // The dialog closes even when no host is left to play.
                clipDialog.dismiss();
                if (clipDialog.host != null && clipDialog.host.get() != null) {
                    clipDialog.host.get().playClipAt(playlistName, index);
                }

            } else {

                // The clip moved: its current position is looked up, so a clip gone from index 3
                // to 5 plays at 5.
                Playlist playlist = clipDialog.library.getPlaylist(playlistName);

                // If the playlist is not found, nothing happens and the dialog stays open.
                if (playlist != null) {

                    int indexOf = playlist.indexOf(clipDialog.clip.getId());

                    if (indexOf != -1) {
                        clipDialog.dismiss();
                        if (clipDialog.host != null && clipDialog.host.get() != null) {
                            clipDialog.host.get().playClipAt(playlistName, indexOf);
                        }

                    } else if (clipDialog.host != null && clipDialog.host.get() != null) {
                        clipDialog.dismiss();
                        clipDialog.host.get().playClip(clipDialog.clip.getId(), "clip_browse");
                    }
                }
            }

        } else if (clipDialog.host != null && clipDialog.host.get() != null) {
            clipDialog.dismiss();
            clipDialog.host.get().playClip(this.clipId, "clip_browse");
        }
    }

}
