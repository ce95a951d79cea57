/*
 * Redraws the clip details and the playlist button label on the detail view's thread after the
 * clip changes.
 */
package com.sothree.umano.dialog;

class ClipRefreshRunnable implements Runnable {

    final ClipDialog dialog;

    ClipRefreshRunnable(ClipDialog clipDialog) {
        dialog = clipDialog;
    }

    @Override
    public void run() {
        // Relies on detailView being set, which holds because onClipChanged posts this runnable
        // through detailView.
        dialog.detailView.setClip(dialog.clip);
        dialog.updatePlaylistButton();
    }

}
