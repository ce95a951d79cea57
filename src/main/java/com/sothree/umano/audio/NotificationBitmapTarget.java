/*
 * Picasso target that posts a playback notification around an image load and schedules its removal
 * after 7000 ms. onPrepareLoad posts the builder's notification without an image and schedules a
 * cancel. onBitmapLoaded sets the bitmap as the large icon, posts again under the same id so it
 * replaces the earlier one, and schedules another cancel. Both runnables cancel the same id, so
 * whichever runs first removes the notification, whichever post it came from.
 */
package com.sothree.umano.audio;

import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.sothree.umano.AppEnvironment;

class NotificationBitmapTarget implements com.squareup.picasso.Target {

    final PlaybackController.MusicIntentReceiver receiver;
    final NotificationCompat.Builder builder;
    final NotificationManager manager;
    final int notificationId;

    NotificationBitmapTarget(PlaybackController.MusicIntentReceiver receiver, NotificationCompat.Builder builder, NotificationManager manager, int notificationId){
        this.receiver = receiver;
        this.builder = builder;
        this.manager = manager;
        this.notificationId = notificationId;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, com.squareup.picasso.Picasso.LoadedFrom from) {
        if(AppEnvironment.isDevModeEnabled()) Log.d("PlaybackController", "Bitmap loaded succesfully for notification");

        // A null bitmap keeps whatever large icon the builder already holds.
        if(bitmap != null){
            builder.setLargeIcon(bitmap);
        }

        Notification notification = builder.build();
        manager.notify(notificationId, notification);
        // new Handler() binds to the calling thread's looper, so the cancel runs on that thread
        // after the delay.
        final Handler notificationHandler = new Handler();
        notificationHandler.postDelayed(
                new CancelNotificationOnLoad(this),
                7000
        );
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
        if(AppEnvironment.isDevModeEnabled()) Log.d("PlaybackController", "Bitmap failed to load for notification");
        //notification will show without image
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
        if(AppEnvironment.isDevModeEnabled()) Log.d("PlaybackController", "onPrepareLoad for Notification Bitmap");
        // Posted before the image arrives, so the notification appears at once without a large
        // icon.
        Notification notification = builder.build();
        manager.notify(notificationId, notification);
        final Handler notificationHandler = new Handler();
        notificationHandler.postDelayed(
                new CancelNotificationOnPrepare(this),
                7000
        );
    }

}
