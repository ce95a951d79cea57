/*
 * Once a playlist sync ends, runs loadChildren again for the browse id made by config.toString(),
 * passing the original result so that request gets answered.
 */
package com.sothree.umano.audio;

import android.service.media.MediaBrowserService;

import com.sothree.umano.data.OnSyncFinishedListener;
import com.sothree.umano.data.Playlist;

class PlaylistReadyCallback implements OnSyncFinishedListener {

    final UmanoMediaBrowserService service;
    final Playlist.PlaylistConfig config;
    final MediaBrowserService.Result result;

    PlaylistReadyCallback(UmanoMediaBrowserService service, Playlist.PlaylistConfig config, MediaBrowserService.Result result) {
        this.service = service;
        this.config = config;
        this.result = result;
    }

    @Override
    public void onSyncFinished() {
        service.loadChildren(config.toString(), result);
    }
}
