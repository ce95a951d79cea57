/*
 * Builds the media-playback notification for a clip, taking one of two routes by platform level.
 * On Lollipop and later, buildNotification uses Notification.Builder with a MediaStyle tied to the
 * caller's media session and a large icon loaded synchronously. On older levels it creates a bare
 * Notification and hands it to populateNotificationViews, which fills custom RemoteViews and
 * queues album-art loading through loadNotificationIcon. Every button, and the swipe-away delete
 * intent, is a broadcast PendingIntent from createMediaButtonIntent carrying a media KeyEvent, so
 * whatever receives that broadcast action handles the controls. Active like controls appear only
 * when the current user has an email.
 */
package com.sothree.umano.audio;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.session.MediaSession;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RemoteViews;

import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.activities.HomeActivity;
import com.sothree.umano.data.Clip;

import java.io.IOException;

public class NotificationHelper {

    /**
     * True on API level 16 or later; buildNotification passes it as isExpandable, so only those
     * levels get the expanded big view.
     */
    public static boolean isJellyBeanOrLater() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN);
    }

    /**
     * Returns a media notification that has buttons to control media playback.
     *
     * @param context         Context object.
     * @param clip            Clip to be played.
     * @param sourceMsg       Source text shown instead of the clip's channel name, may be null.
     * @param isPlaying       Whether the clip is currently playing.
     * @param isNextAvailable Whether a next clip can be played.
     * @param liked           Whether the clip is liked.
     * @param progress        Progress of clip.
     * @param duration        Duration of clip.
     * @return Notification object, or null if there is no clip.
     */
    @SuppressLint("NewApi")
    public static Notification buildNotification(Context context,
                                                 UmanoApplication application, int position, Clip clip, String sourceMsg, boolean isPlaying, boolean unusedFlag, boolean isNextAvailable, boolean liked, long progress, long duration, MediaSessionCompat sessionCompat) {

        Notification notification;

        // A null clip yields a null notification, and callers must handle that return.
        if (clip == null) {
            notification = null;
        } else {

            // Tapping the notification relaunches HomeActivity as the launcher entry;
            // FLAG_ACTIVITY_NEW_TASK lets it start from the notification rather than from an
            // existing activity.
            Intent intent = new Intent(application.getApplicationContext(), HomeActivity.class);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across rebuilds,
            // replacing its extras instead of creating a new one each time.
            PendingIntent pendingIntent = PendingIntent.getActivity(application.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                // The unwrapped framework session supplies the token MediaStyle needs;
                // sessionCompat must be non-null on this route or this line throws.
                MediaSession session = (MediaSession) sessionCompat.getMediaSession();

                // setDefaults(0) turns off default sound, vibration and lights. The long progress
                // and duration are narrowed to int for setProgress, so values beyond
                // Integer.MAX_VALUE do not survive the cast.
                Notification.Builder builder = new Notification.Builder(context)
                        .setDefaults(0)
                        .setColor(context.getResources().getColor(R.color.umano_orange))
                        .setSmallIcon(R.drawable.ic_notif)
                        .setVisibility(Notification.VISIBILITY_PUBLIC)
                        .setContentTitle(clip.getTitle())
                        .setContentText(sourceMsg != null ? sourceMsg : clip.getSourceChannelName())
                        .setProgress((int) duration, (int) progress, false)
                        .setWhen(0)
                        .setContentIntent(pendingIntent);

                // The like action is added first, and only for a signed-in user with an email. It
                // sends KEYCODE_MEDIA_RECORD, and its icon is filled or outlined according to
                // liked.
                if (application.getCurrentUser() != null && application.getCurrentUser().hasEmail()) {
                    builder.addAction(liked ? R.drawable.ic_media_like : R.drawable.ic_favorite_outline_black_36dp,
                            context.getString(R.string.media_like),
                            createMediaButtonIntent(application.getApplicationContext(), KeyEvent.KEYCODE_MEDIA_RECORD));
                }

                // Exactly one of pause or play is added, matching isPlaying, so this action is
                // always present.
                if (isPlaying) {
                    builder.addAction(R.drawable.ic_media_pause,
                            context.getString(R.string.media_pause),
                            createMediaButtonIntent(application.getApplicationContext(), KeyEvent.KEYCODE_MEDIA_PAUSE));
                } else {
                    builder.addAction(R.drawable.ic_media_play,
                            context.getString(R.string.media_play),
                            createMediaButtonIntent(application.getApplicationContext(), KeyEvent.KEYCODE_MEDIA_PLAY));
                }

                if (isNextAvailable) {
                    builder.addAction(R.drawable.ic_media_next,
                            context.getString(R.string.media_next),
                            createMediaButtonIntent(application.getApplicationContext(), KeyEvent.KEYCODE_MEDIA_NEXT));
                }

                Notification.MediaStyle mediaStyle = new Notification.MediaStyle().setMediaSession(session.getSessionToken());
                // Compact-view indices point into the actions in the order they were added above:
                // like (if the user has an email), play/pause, then next (if available). For
                // example, a user with email and a next clip gives [like, pause, next] and shows
                // 0, 1, 2. No email and no next clip gives only [play] and shows 0. Any change to
                // the order or conditions of addAction must be mirrored here.
                if (application.getCurrentUser() != null && application.getCurrentUser().hasEmail()) {
                    if (isNextAvailable) {
                        mediaStyle.setShowActionsInCompactView(0, 1, 2);
                    } else {
                        mediaStyle.setShowActionsInCompactView(0, 1);
                    }
                } else {
                    if (isNextAvailable) {
                        mediaStyle.setShowActionsInCompactView(0, 1);
                    } else {
                        mediaStyle.setShowActionsInCompactView(0);
                    }
                }

                builder.setStyle(mediaStyle);

                // Picasso's get() loads synchronously, so building waits for the download; the
                // image is sized to the platform large-icon dimensions and center-cropped. An
                // IOException or OutOfMemoryError just leaves the large icon unset.
                if (clip.getImageUrl(application) != null) {
                    try {
                        Bitmap icon = com.squareup.picasso.Picasso.with(context).load(clip.getImageUrl(application)).resizeDimen(android.R.dimen.notification_large_icon_width, android.R.dimen.notification_large_icon_height).centerCrop().get();

                        builder.setLargeIcon(icon);
                    } catch (IOException e) {
                        // Do nothing. Just use the default icon
                    } catch (OutOfMemoryError ome) {
                        // Do nothing. Just use the default icon
                    }
                }

                notification = builder.build();
            } else {
                // Older levels get a legacy Notification with the title as ticker text and the
                // current time; its views are built by populateNotificationViews.
                notification = new Notification(R.drawable.ic_notif, clip.getTitle(), System.currentTimeMillis());

                // isJellyBeanOrLater decides whether the expanded big view is built as well; the
                // content intent is attached after the views.
                populateNotificationViews(context, notification, position, application, clip, isJellyBeanOrLater(), isPlaying, sourceMsg, isNextAvailable, liked, progress, duration);
                notification.contentIntent = pendingIntent;
            }

            notification.deleteIntent = createMediaButtonIntent(application.getApplicationContext(), KeyEvent.KEYCODE_MEDIA_STOP); // respond to the user swiping the notification away.
            // FLAG_ONLY_ALERT_ONCE means reposting this notification with new progress does not
            // alert again.
            notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;

            // While playing, the notification is ongoing and cannot be swiped away; once paused it
            // can, which fires the stop intent set above.
            if (isPlaying) {
                notification.flags |= Notification.FLAG_ONGOING_EVENT;
            }
        }

        return notification;
    }

    /**
     * Sets up the {@link RemoteViews} object in the supplied {@link Notification}. Also loads the
     * album art into the notification.
     *
     * @param context Context object.
     * @param n       Notification objection that contains the base RemoteView.
     * @param clip    Clip object.
     */
    @SuppressLint("InlinedApi")
    private static void populateNotificationViews(Context context, Notification n, int position, UmanoApplication application,
                                                  Clip clip, boolean isExpandable, boolean isPlaying, String sourceMsg, boolean isNextAvailable, boolean liked, long progress, long duration) {

        // Builds the collapsed view. The source line is forced visible only when sourceMsg is
        // given; otherwise the layout's own default visibility stays.
        RemoteViews smallRemoteView = new RemoteViews(application.getApplicationContext().getPackageName(), R.layout.notification_normal);

        if (sourceMsg != null) {
            smallRemoteView.setViewVisibility(R.id.source, View.VISIBLE);
        }
        smallRemoteView.setTextViewText(R.id.title, clip.getTitle());
        // Without sourceMsg the text is the channel name plus a bullet and the app name, unlike
        // the Lollipop route, which shows the bare channel name.
        smallRemoteView.setTextViewText(R.id.source, sourceMsg != null ? sourceMsg : clip.getSourceChannelName() + " \u2022 Umano");
        smallRemoteView.setOnClickPendingIntent(R.id.close_button, createMediaButtonIntent(application.getApplicationContext(), KeyEvent.KEYCODE_MEDIA_STOP));

        // Play and pause share one spot. The hidden one is INVISIBLE rather than GONE, so the
        // layout keeps its space, and both get click intents, so the toggle needs no rebinding.
        smallRemoteView.setViewVisibility(R.id.notif_play, isPlaying ? View.INVISIBLE : View.VISIBLE);
        smallRemoteView.setViewVisibility(R.id.notif_pause, isPlaying ? View.VISIBLE : View.INVISIBLE);
        smallRemoteView.setOnClickPendingIntent(R.id.notif_play, createMediaButtonIntent(application.getApplicationContext(), KeyEvent.KEYCODE_MEDIA_PLAY));
        smallRemoteView.setOnClickPendingIntent(R.id.notif_pause, createMediaButtonIntent(application.getApplicationContext(), KeyEvent.KEYCODE_MEDIA_PAUSE));

        // Next swaps with a disabled placeholder using GONE, and only the enabled button gets a
        // click intent.
        smallRemoteView.setViewVisibility(R.id.notif_next, isNextAvailable ? View.VISIBLE : View.GONE);
        smallRemoteView.setViewVisibility(R.id.notif_next_disabled, isNextAvailable ? View.GONE : View.VISIBLE);
        if (isNextAvailable) {
            smallRemoteView.setOnClickPendingIntent(R.id.notif_next, createMediaButtonIntent(application.getApplicationContext(), KeyEvent.KEYCODE_MEDIA_NEXT));
        }

        smallRemoteView.setProgressBar(R.id.progressBar, (int) duration, (int) progress, false);

        // Expandable levels load the full image and older ones the thumbnail; the same URL serves
        // both views.
        String art = isExpandable ? clip.getImageUrl(application) : clip.getThumbnailUrl(application);

        // contentView must be assigned before loadNotificationIcon runs, because that method skips
        // loading when n.contentView is null.
        n.contentView = smallRemoteView;

        loadNotificationIcon(context, art, smallRemoteView, position, n);

        // The expanded view repeats the collapsed bindings and adds the like controls.
        if (isExpandable) {

            RemoteViews bigRemoteView = new RemoteViews(application.getApplicationContext().getPackageName(), R.layout.notification_expanded);

            bigRemoteView.setTextViewText(R.id.title, clip.getTitle());
            bigRemoteView.setTextViewText(R.id.source, sourceMsg != null ? sourceMsg : clip.getSourceChannelName() + " \u2022 Umano");
            bigRemoteView.setOnClickPendingIntent(R.id.close_button, createMediaButtonIntent(application.getApplicationContext(), KeyEvent.KEYCODE_MEDIA_STOP));

            bigRemoteView.setViewVisibility(R.id.notif_play, isPlaying ? View.INVISIBLE : View.VISIBLE);
            bigRemoteView.setViewVisibility(R.id.notif_pause, isPlaying ? View.VISIBLE : View.INVISIBLE);
            bigRemoteView.setOnClickPendingIntent(R.id.notif_play, createMediaButtonIntent(application.getApplicationContext(), KeyEvent.KEYCODE_MEDIA_PLAY));
            bigRemoteView.setOnClickPendingIntent(R.id.notif_pause, createMediaButtonIntent(application.getApplicationContext(), KeyEvent.KEYCODE_MEDIA_PAUSE));

            bigRemoteView.setViewVisibility(R.id.notif_next, isNextAvailable ? View.VISIBLE : View.GONE);
            bigRemoteView.setViewVisibility(R.id.notif_next_disabled, isNextAvailable ? View.GONE : View.VISIBLE);
            if (isNextAvailable) {
                bigRemoteView.setOnClickPendingIntent(R.id.notif_next, createMediaButtonIntent(application.getApplicationContext(), KeyEvent.KEYCODE_MEDIA_NEXT));
            }
            // A user with an email sees the filled or outline like button according to liked, and
            // both send KEYCODE_MEDIA_RECORD; otherwise only the disabled placeholder shows.
            if (application.getCurrentUser() != null && application.getCurrentUser().hasEmail()) {
                bigRemoteView.setViewVisibility(R.id.notif_like_disabled, View.GONE);
                bigRemoteView.setViewVisibility(R.id.notif_like_on, liked ? View.VISIBLE : View.GONE);
                bigRemoteView.setViewVisibility(R.id.notif_like, liked ? View.GONE : View.VISIBLE);
                bigRemoteView.setOnClickPendingIntent(R.id.notif_like_on, createMediaButtonIntent(application.getApplicationContext(), KeyEvent.KEYCODE_MEDIA_RECORD));
                bigRemoteView.setOnClickPendingIntent(R.id.notif_like, createMediaButtonIntent(application.getApplicationContext(), KeyEvent.KEYCODE_MEDIA_RECORD));
            } else {
                bigRemoteView.setViewVisibility(R.id.notif_like_disabled, View.VISIBLE);
                bigRemoteView.setViewVisibility(R.id.notif_like_on, View.GONE);
                bigRemoteView.setViewVisibility(R.id.notif_like, View.GONE);
            }
            bigRemoteView.setProgressBar(R.id.progressBar, (int) duration, (int) progress, false);

            n.bigContentView = bigRemoteView;

            // Each view gets its own icon load, so on expandable levels the art is requested
            // twice.
            loadNotificationIcon(context, art, bigRemoteView, position, n);
        }
    }

    private static void loadNotificationIcon(Context context, String url, RemoteViews views, int position,
                                             Notification n) {
        // A null URL, null views, a null content view or a null context silently skips the art.
        // Otherwise the load is deferred to the main thread through NotificationIconLoader, so
        // this returns before the image arrives.
        if (url != null && views != null && n.contentView != null && context != null) {
            // The image load is posted to the main looper.
            new Handler(Looper.getMainLooper()).post(new NotificationIconLoader(context, url, views, position, n));
        }
    }

    /**
     * Creates a {@link PendingIntent} for a particular media key.
     *
     * @param context  Context object.
     * @param keyEvent The media key that was pressed.
     * @return A new {@link PendingIntent} for the key that was pressed.
     */
    private static PendingIntent createMediaButtonIntent(Context context, int keyEvent) {
        // All media buttons share this action and differ only in the KeyEvent extra, which
        // PendingIntent matching ignores. Using the key code as request code is what keeps, say,
        // play and pause apart as separate PendingIntents. Flags 0 returns an existing
        // PendingIntent for the same key code unchanged.
        Intent intent = new Intent("com.sothree.umano.remote.MUSIC_INTENT");
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyEvent));
        return PendingIntent.getBroadcast(context, keyEvent, intent, 0);
    }
}
