/*
 * Shows download progress as a foreground notification driven by intents. Each start command is
 * queued with its start id to a background HandlerThread through DownloadHandler, and handleIntent
 * acts on three actions: START builds the notification and enters the foreground, PROGRESS
 * rewrites its title, text and bar, and KILL stops the service. builder and notification are the
 * shared state, and every notify, startForeground and cancel call uses the same id, 122133, so
 * each one replaces or removes a single notification.
 */
package com.sothree.umano.audio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.sothree.umano.R;
import com.sothree.umano.activities.HomeActivity;

public class DownloadNotificationService extends Service {

    private static final String TAG = DownloadNotificationService.class.getName();

    /**
     * True after any start command and false after onDestroy; being static, it is shared by all
     * instances.
     */
    public static boolean running = false;

    private final IBinder binder;
    private DownloadHandler workerHandler;
    private Looper workerLooper;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder builder;
    private Notification notification;

    public DownloadNotificationService() {
        super();
        binder = new DownloadBinder(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Background priority keeps the notification work off the main thread; the looper is kept
        // so onDestroy can quit it.
        HandlerThread workerThread = new HandlerThread(
                "UmanoDownloadNotificationService:WorkerThread",
                Process.THREAD_PRIORITY_BACKGROUND);
        workerThread.start();

        workerLooper = workerThread.getLooper();
        workerHandler = new DownloadHandler(workerLooper, this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        super.onStartCommand(intent, flags, startId);
        // The start id travels in arg1 and the intent in obj. START_NOT_STICKY means the system
        // does not restart the service after killing it unless start intents are still pending.
        final Message msg = workerHandler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        workerHandler.sendMessage(msg);
        running = true;
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Quitting the looper drops messages not yet handled, so queued progress updates are lost.
        workerLooper.quit();
        stopForeground(true);
        running = false;
    }

    final void handleIntent(final Intent intent) {
        // Null intents and null actions are logged and ignored; unknown actions are ignored
        // without a log.
        if(intent == null) {
            Log.e(TAG, "Intent was null.");
            return;
        }

        final String action = intent.getAction();

        if(action == null) {
            Log.e(TAG, "Intent action was null.");
            return;
        }

        if(action.equals("com.sothree.umano.download.START")) {
            showNotification();

        } else if (action.equals("com.sothree.umano.download.PROGRESS")) {
            // Updates only when the progress extra is present; a missing index or queue size shows
            // as 0.
            if(intent.hasExtra("com.sothree.umano.download.PROGRESS")) {
                this.updateProgress(
                        intent.getIntExtra("com.sothree.umano.download.CURRENT_INDEX", 0),
                        intent.getIntExtra("com.sothree.umano.download.QUEUE_SIZE", 0),
                        intent.getIntExtra("com.sothree.umano.download.PROGRESS", 0));
            }


        } else if(action.equals("com.sothree.umano.download.KILL")) {
            stopSelfAndForeground();
        }
    }

    private void stopSelfAndForeground() {
        stopSelf();
        stopForeground(true);
    }

    /**
     * Synchronized on the service and does nothing before START has built the notification. For
     * index 2, queueSize 5 and progress 40, the title is formatted with 2 and 5, the text reads
     * 40%, and the bar shows 40 of 100.
     */
    private synchronized void updateProgress(int index, int queueSize, int progress) {
        if(notification != null && notificationManager != null) {
            builder.setContentTitle(getString(R.string.lbl_downloding_article, index, queueSize))
                            .setContentText(String.valueOf(progress) + "%")
                            .setProgress(100, progress, false);

            notification = builder.build();
            // A failing notify is swallowed so that later updates still go out.
            try {
                notificationManager.notify(
                            122133,
                            notification);
            } catch(RuntimeException ignored) { }
        }
    }

    private void showNotification() {
        // Builds only once: a START while notification exists does nothing. If notify or
        // startForeground throws, the error is logged but notification stays set, so later START
        // intents do not retry.
        if(notification == null) {
            Intent resultIntent = new Intent(this.getApplicationContext(), HomeActivity.class);
            resultIntent.putExtra("extra_load_playlist", true);
            resultIntent.setAction(Intent.ACTION_MAIN);
            resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Tapping opens HomeActivity in a new task with extra_load_playlist set;
            // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with request
            // code 0.
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(),
                    0,
                    resultIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            String content_text = getString(R.string.lbl_downloding);
            builder = new NotificationCompat.Builder(this)
                    .setDefaults(0)
                    .setColor(getResources().getColor(R.color.umano_orange))
                    .setSmallIcon(R.drawable.ic_notif)
                    .setTicker(content_text)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setContentTitle(content_text)
                    .setContentText("0%")
                    .setProgress(100, 0, false)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pendingIntent);

            notification = builder.build();
            // Ongoing keeps the user from dismissing it, and only-alert-once keeps the repeated
            // progress updates silent.
            notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_ONLY_ALERT_ONCE |
                    Notification.FLAG_FOREGROUND_SERVICE;

            try {
                notificationManager.notify(122133,
                            notification);
                startForeground(122133, notification);
            } catch(RuntimeException exception) {
                Log.e(TAG, "error", exception);
            }
        }
    }

    private void cancelNotification() {
        // Clearing notification lets a later START build a fresh one and turns progress updates
        // into no-ops until then.
        if(notification != null) {
            notificationManager.cancel(122133);
            this.stopForeground(true);
            notification = null;
        }

    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Removing the app's task drops the notification and the foreground state, but stopSelf is
        // not called here.
        cancelNotification();
    }
}
