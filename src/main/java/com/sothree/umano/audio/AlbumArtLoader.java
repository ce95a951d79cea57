/*
 * Runnable posted to the main thread that uses Picasso to load a clip's image, resized and
 * center-cropped to the given size, into the service's current art target. A bundled drawable is
 * used if the load fails.
 */
package com.sothree.umano.audio;

import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.data.Clip;

class AlbumArtLoader implements Runnable {
    final BasePlaybackService service;
    final Clip clip;
    final int width;
    final int height;

    AlbumArtLoader(BasePlaybackService basePlaybackService, Clip clip, int width, int height) {
        this.service = basePlaybackService;
        this.clip = clip;
        this.width = width;
        this.height = height;
    }

    @Override
    public void run() {
        com.squareup.picasso.Picasso.with(service)
                .load(clip.getImageUrl((UmanoApplication) service.getApplication()))
                .resize(width, height)
                .centerCrop()
                .error(R.drawable.background_login0)
                .into(service.artTarget);
    }
}
