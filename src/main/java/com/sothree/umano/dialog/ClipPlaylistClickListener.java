package com.sothree.umano.dialog;

import android.view.View;
import android.widget.Toast;

import com.sothree.umano.R;
import com.sothree.umano.data.Clip;
import com.sothree.umano.widgets.Toaster;

class ClipPlaylistClickListener implements View.OnClickListener {

    final ClipDialog clipDialog;
    final Clip clip;

    ClipPlaylistClickListener(ClipDialog clipDialog, Clip clip)
    {
        this.clipDialog = clipDialog;
        this.clip = clip;
    }

    @Override
    public void onClick(View view) {
        // The add or remove step runs only when there is no live host or its requireSignUp returns
        // false. Otherwise the dialog just closes.
        if (clipDialog.host == null || clipDialog.host.get() == null || !clipDialog.host.get().requireSignUp(R.string.lbl_login_dialog_text_add_to_playlist, "playlist")) {
            if (clipDialog.library.isClipInMyPlaylist(clipDialog.clip)) {
                // The clip is already listed, so it is removed through removeFromMyPlaylist. The toast
                // shows only when that returns true.
                if (clipDialog.host != null && clipDialog.host.get() != null && clipDialog.host.get().removeFromMyPlaylist(clip.getId(), null)) {
                    Toaster.makeText(clipDialog.getContext(), R.string.tooltip_removed_from_playlist, Toast.LENGTH_SHORT).show();
                }
            } else if (clipDialog.host != null && clipDialog.host.get() != null && clipDialog.host.get().addToMyPlaylist(clip.getId(), null, "clip_browse")) {
                Toaster.makeText(clipDialog.getContext(), R.string.tooltip_added_to_playlist, Toast.LENGTH_SHORT).show();
                clipDialog.dismiss();
                return;
            }

            // All other paths clear the host's loading state before closing.
            if (clipDialog.host != null && clipDialog.host.get() != null) {
                clipDialog.host.get().refreshContent(false);
            }
            clipDialog.dismiss();
            return;
        }

        clipDialog.dismiss();
    }
}
