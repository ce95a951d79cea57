/*
 * Shows each String message it receives as a long toast in the sync adapter's context and ignores
 * other payloads. MyPlaylistSyncAdapter posts to it when a requested clip cannot be added.
 */
package com.sothree.umano.data;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

class ToastHandler extends Handler {

    final MyPlaylistSyncAdapter syncAdapter;

    ToastHandler(MyPlaylistSyncAdapter syncAdapter) {
        this.syncAdapter = syncAdapter;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.obj instanceof String) {
            final int duration = Toast.LENGTH_LONG;
            final String message = (String) msg.obj;
            Toast.makeText(this.syncAdapter.getContext(), message, duration).show();
        }
    }
}
