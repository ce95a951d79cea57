/*
 * Picasso target that takes loaded album art and pushes it to both the legacy RemoteControlClient
 * and the MediaSessionCompat. The playback service creates one per clip and keeps it in a field.
 * The bitmap is attached to metadata built for whichever clip is current when the load finishes.
 * The failure and placeholder callbacks do nothing.
 */
package com.sothree.umano.audio;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.RemoteControlClient;
import android.os.Build;
import android.support.v4.media.session.MediaSessionCompat;

import com.sothree.umano.UmanoApplication;
import com.sothree.umano.data.Clip;
import com.sothree.umano.data.DataManager;

/**
 * Updates Media Session and Remote Control Client with artwork
 *
 */
class RemoteArtTarget implements com.squareup.picasso.Target {
    private final RemoteControlClient remoteClient;
    private final android.support.v4.media.session.MediaSessionCompat mediaSession;
    private final UmanoApplication app;

    public RemoteArtTarget(
            RemoteControlClient remoteClient,
            MediaSessionCompat mediaSession,
            UmanoApplication app) {
        this.remoteClient = remoteClient;
        this.mediaSession = mediaSession;
        this.app = app;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, com.squareup.picasso.Picasso.LoadedFrom loadedFrom) {
        // On API 18 and above the artwork is copied as ARGB_8888
        Bitmap b8888 = bitmap;
        try {
            // On API 18 and above, a non-mutable ARGB_8888 copy is used. If copying throws
            // OutOfMemoryError, b8888 still refers to the original bitmap, and the session below
            // receives that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                b8888 = bitmap.copy(Bitmap.Config.ARGB_8888, false);
            }
            remoteClient.editMetadata(false)
                    .putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, b8888)
                    .apply();
        }  catch (OutOfMemoryError e) {
        }

        // Session metadata is rebuilt in full, with the artwork, for the clip current at load
        // time.
        Clip clip = DataManager.getInstance(app).getCurrentClip();
        if (clip != null) {
            mediaSession.setMetadata(BasePlaybackService.buildMediaMetadata(clip, b8888).build());
        }
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {

    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {

    }
}
