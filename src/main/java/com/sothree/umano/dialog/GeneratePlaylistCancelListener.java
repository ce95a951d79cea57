/*
 * Closes the playlist-length dialog on cancel, leaving the stored length alone and never calling
 * the callback.
 */
package com.sothree.umano.dialog;

import android.view.View;

class GeneratePlaylistCancelListener implements View.OnClickListener {

    final GeneratePlaylistDialog dialog;

    GeneratePlaylistCancelListener(GeneratePlaylistDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
    }
}
