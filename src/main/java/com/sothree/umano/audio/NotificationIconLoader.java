/*
 * Runnable that loads one image URL into a notification's RemoteViews when NotificationHelper
 * posts it to the main looper.
 */
package com.sothree.umano.audio;

import android.app.Notification;
import android.content.Context;
import android.widget.RemoteViews;

import com.sothree.umano.R;

final class NotificationIconLoader implements Runnable {
    final RemoteViews views;
    final Context context;
    final String url;
    final int position;
    final Notification n;

    NotificationIconLoader(Context context, String url, RemoteViews views,
                           int position, Notification n) {
        this.context = context;
        this.url = url;
        this.views = views;
        this.position = position;
        this.n = n;
    }

    @Override
    public void run() {
        // Picasso resizes to a square of system_notif_image_size, center-crops, sets R.id.icon,
        // and reposts n under notification id position once the image is loaded.
        com.squareup.picasso.Picasso.with(context).load(url).resizeDimen(R.dimen.system_notif_image_size, R.dimen.system_notif_image_size).centerCrop().into(views, R.id.icon, position, n);
    }
}
