/*
 * Abstract Android service base that takes playback commands as intents, queues them from
 * onStartCommand onto a ServiceHandler running on an audio-priority HandlerThread, and dispatches
 * them in handleIntent to player operations that subclasses implement. Audio focus is tracked in
 * audioFocus and resumeOnFocusGain: focus is requested before starting or resuming and abandoned
 * on stop or kill. Player state changes go through onPlayerStateChanged, which refreshes or
 * cancels the notification, starts the progress polling thread, pushes state to MediaSessionCompat
 * and RemoteControlClient, and sends a local broadcast. appVisible, set by bind and unbind,
 * decides whether the notification is hidden. onCreate must run first because it creates the
 * handler, the managers and both session objects.
 */
package com.sothree.umano.audio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.sothree.umano.AppEnvironment;
import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.data.ClipActionQueue;
import com.sothree.umano.data.ClipNavigation;
import com.sothree.umano.data.Clip;
import com.sothree.umano.data.DataManager;
import com.sothree.umano.util.MixpanelTracker;

/**
 * Base implementation for playback service.
 */
public abstract class BasePlaybackService extends Service
        implements AudioManager.OnAudioFocusChangeListener {

    protected final static String TAG = "PlaybackService";

    /**
     * One id is shared by startForeground, notify and cancel, so each refresh replaces the same
     * notification.
     */
    private final static int NOTIFICATION_ID = 13523;

    /**
     * Milliseconds to wait after unbinding before player state is re-reported.
     */
    final static long HIDE_DELAY = 250;

    /**
     * Returned to every bound client from onBind.
     */
    private final IBinder binder = new PlaybackBinder(this);

    protected DataManager dataManager;
    protected PlaybackController playbackController;
    protected NotificationManager notificationManager;
    /**
     * Looper of the worker thread; quitting it in onDestroy drops any intents still queued.
     */
    private Looper workerLooper;
    protected ServiceHandler serviceHandler;
    protected AudioManager audioManager;
    protected Notification notification;
    protected RemoteControlClient remoteControlClient;
    protected MediaSessionCompat mediaSession;
    private Thread progressThread;
    // Time of the last notification refresh done by the progress thread
    long lastProgressTime;
    /**
     * True while a client is bound. Together with the application's playback state value, it
     * decides whether updateNotification hides the notification.
     */
    private boolean appVisible = false;
    /**
     * Starts without focus and is changed only by tryToGetAudioFocus, giveUpAudioFocus and
     * onAudioFocusChange.
     */
    private AudioFocusState audioFocus = AudioFocusState.NoFocusNoDuck;

    // Do we need to resume playing current clip when getting audiofocus again?
    private boolean resumeOnFocusGain = false;
    /**
     * Id of the clip whose metadata was last pushed to the sessions. The null start forces a push
     * for the first clip.
     */
    private String currentMediaId = null;

    // Handles the intents queued by onStartCommand on the worker thread
    void handleIntent(Intent intent) {
        // Null intents and intents with no action are logged and otherwise ignored.
        if (intent == null) {
            Log.e(TAG, "Intent passed was null.");
        } else if (intent.getAction() == null) {
            Log.e(TAG, "Intent action was null.");
        } else {
            String action = intent.getAction();
            if (AppEnvironment.isDevModeEnabled()) {
                Log.d(TAG, "Intent action received: " + action);
            }
            // The START action has no branch here and only serves to bring the service up.
            if (!action.equals("com.sothree.umano.playbackservice.START")) {
                if (action.equals("com.sothree.umano.playbackservice.START_PLAY")) {
                    // Synchronized on the service, so this cannot interleave with the synchronized
                    // broadcast and state methods. The queue position is -1 when the extra is
                    // missing.
                    synchronized (this) {
                        startPlayback(intent.getIntExtra("com.sothree.umano.playbackservice.QUEUE_POSITION", -1), null);
                    }
                } else if (action.equals("com.sothree.umano.playbackservice.TOGGLE")) {
                    // Three cases: playing pauses, paused resumes, and anything else starts the
                    // current clip from the beginning.
                    if (isPlaying()) {
                        if (AppEnvironment.isDevModeEnabled()) {
                            Log.d(TAG, "SERVICE_TOGGLE: pausing currently playing clip.");
                        }
                        pause();
                    } else if (isPaused()) {
                        if (AppEnvironment.isDevModeEnabled()) {
                            Log.d(TAG, "SERVICE_TOGGLE: playing paused clip.");
                        }
                        resumeClip();
                    } else {
                        if (AppEnvironment.isDevModeEnabled()) {
                            Log.d(TAG, "SERVICE_TOGGLE: No clip playing, call playCurrent().");
                        }
                        startCurrentClip();
                    }
                } else if (action.equals("com.sothree.umano.playbackservice.PLAY")) {
                    // PLAY resumes a paused clip and otherwise starts the current clip.
                    if (isPaused()) {
                        resumeClip();
                    } else {
                        startCurrentClip();
                    }
                } else if (action.equals("com.sothree.umano.playbackservice.PAUSE")) {
                    // When nothing is playing, PAUSE falls back to a full stop, which also gives
                    // up audio focus.
                    if (isPlaying()) {
                        pause();
                    } else {
                        stopClip();
                    }
                } else if (action.equals("com.sothree.umano.playbackservice.PAUSE_BY_ALARM")) {
                    // Unlike PAUSE, this never stops the player when it is not playing.
                    if (isPlaying()) {
                        pause();
                    }
                } else if (action.equals("com.sothree.umano.playbackservice.STOP")) {
                    stopClip();
                } else if (action.equals("com.sothree.umano.playbackservice.UPDATE_PLAYBACK_CONTROLS")) {
                    updateNotification();
                } else if (action.equals("com.sothree.umano.playbackservice.SEEK_TO")) {
                    // Without the extra, no seek happens.
                    if (intent.hasExtra("com.sothree.umano.playbackservice.SEEK_TO")) {
                        seekTo(intent.getIntExtra("com.sothree.umano.playbackservice.SEEK_TO", 0));
                    }
                } else if (action.equals("com.sothree.umano.playbackservice.REWIND")) {
                    if (intent.hasExtra("com.sothree.umano.playbackservice.REWIND")) {
                        int amount = intent.getIntExtra("com.sothree.umano.playbackservice.REWIND", 0);
                        // Clamped at zero. For example, position 5000 and amount 15000 give max(0,
                        // -10000) = 0.
                        seekTo(Math.max(0L, getPosition() - amount));
                    }
                } else if (action.equals("com.sothree.umano.playbackservice.FORWARD")) {
                    if (intent.hasExtra("com.sothree.umano.playbackservice.REWIND")) {
                        int amount = intent.getIntExtra("com.sothree.umano.playbackservice.REWIND", 0);
                        // Clamped at the duration. For example, position 50000, amount 30000 and
                        // duration 60000 give min(60000, 80000) = 60000.
                        seekTo(Math.min(getDuration(), amount + getPosition()));
                    }
                } else if (action.equals("com.sothree.umano.playbackservice.CHANGE_SPEED")) {
                    if (intent.hasExtra("com.sothree.umano.playbackservice.CHANGE_SPEED")) {
                        PlaybackSpeed speed;
                        try {
                            // A name matching no PlaybackSpeed constant makes valueOf throw, and
                            // NORMAL is used instead.
                            speed = PlaybackSpeed.valueOf(intent.getStringExtra("com.sothree.umano.playbackservice.CHANGE_SPEED"));
                        } catch (IllegalArgumentException e) {
                            speed = PlaybackSpeed.NORMAL;
                        }
                        setSpeed(speed);
                    }
                } else if (action.equals("com.sothree.umano.playbackservice.KILL")) {
                    // Gives up focus and releases player resources; the service itself keeps
                    // running.
                    killService();
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        UmanoApplication app = (UmanoApplication)getApplication();
        dataManager = DataManager.getInstance(app);
        playbackController = PlaybackController.getInstance(app);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // A dedicated looper thread at audio priority, so queued intents run off the main thread
        // one at a time.
        HandlerThread thread = new HandlerThread(
                "UmanoPlaybackService:WorkerThread", Process.THREAD_PRIORITY_AUDIO);
        thread.start();
        workerLooper = thread.getLooper();
        serviceHandler = new ServiceHandler(workerLooper, this);
        // Initial visibility comes from the application's playback state value, before any client
        // binds.
        appVisible = app.getPlaybackState() > 0;

        // The session handles media buttons and transport controls, and its callbacks call
        // straight back into this service.
        mediaSession = new MediaSessionCompat(this, "PlaybackService");
        mediaSession.setCallback(new MediaSessionCallback(this));
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setPlaybackToLocal(AudioManager.STREAM_MUSIC);

        // The legacy media button receiver and RemoteControlClient are registered alongside the
        // session; onDestroy unregisters both.
        ComponentName myEventReceiver = new ComponentName(getPackageName(),
                PlaybackController.MusicIntentReceiver.class.getName());
        audioManager.registerMediaButtonEventReceiver(myEventReceiver);

        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(myEventReceiver);
        PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0,
                mediaButtonIntent, 0);
        // The client is built on the media button pending intent, so legacy controls send their
        // key events to the receiver above.
        remoteControlClient = new RemoteControlClient(mediaPendingIntent);
        audioManager.registerRemoteControlClient(remoteControlClient);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // -- send intent to a queue for processing
        Message serviceIntent = serviceHandler.obtainMessage();
        serviceIntent.arg1 = startId;
        serviceIntent.obj = intent;
        serviceHandler.sendMessage(serviceIntent);
        // START_NOT_STICKY: after the process is killed, the system does not recreate the service
        // to redeliver intents.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        // State is reported before appVisible is set. The notification refresh it posts runs later
        // on the worker thread, by which time appVisible is already true.
        onPlayerStateChanged(getPlayerState());
        appVisible = true;
        cancelNotification();
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        Log.d(TAG, "onRebind");
        appVisible = true;
        cancelNotification();
        onPlayerStateChanged(getPlayerState());
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind");
        // After unbinding while playing, state is re-reported after HIDE_DELAY on the worker
        // thread, so the notification can reappear. Returning true makes later binds go through
        // onRebind.
        appVisible = false;
        if (isPlaying()) {
            serviceHandler.postDelayed(new PlaybackStateUpdater(this), HIDE_DELAY);
        }
        return true;
    }

    @Override
    public void onDestroy() {
        // Shutdown order: quit the worker looper, then interrupt the progress thread and wait up
        // to one second for it to exit.
        mediaSession.release();
        // The service is no longer used and is being destroyed
        workerLooper.quit();
        if (progressThread != null) {
            progressThread.interrupt();
            try {
                progressThread.join(1000L);
            } catch (InterruptedException e) {
                Log.e(TAG, "", e);
            }
        }

        mediaSession.release();
        // Focus, the media button receiver and the remote control client are all released.
        // audioManager is then nulled so this block runs only once.
        if (audioManager != null) {
            // Stop listening to AudioFocus changes
            audioManager.abandonAudioFocus(this);
            // Unregister media button event receiver
            ComponentName myEventReceiver = new ComponentName(getPackageName(),
                    PlaybackController.MusicIntentReceiver.class.getName());
            audioManager.unregisterMediaButtonEventReceiver(myEventReceiver);
            // Unregister RemoteControlClient
            audioManager.unregisterRemoteControlClient(remoteControlClient);

            audioManager = null;
        }

        if (remoteControlClient != null) {
            remoteControlClient.editMetadata(false).clear();
            remoteControlClient = null;
        }

        // Cancels any pending artwork load into the current target.
        com.squareup.picasso.Picasso.with(this).cancelRequest(artTarget);

        cancelNotification();

        stopSelf();
    }

    /**
     * Removes the notification when the user swipes away the app from the task list
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        cancelNotification();
    }

    /**
     * Hook used by onPlayerStateChanged: returning false keeps the notification up when the player
     * goes idle.
     */
    protected boolean shouldStopWhenIdle() {
        return true;
    }

    /**
     * Focus is requested first. A first-load analytics event is tracked when the current user has
     * zero listens, and playback is then handed to playFromQueue.
     */
    protected final void startPlayback(int startPosition, ClipNavigation navItem) {
        tryToGetAudioFocus();
        UmanoApplication app = (UmanoApplication) getApplication();
        if (app.getCurrentUser() != null && app.getCurrentUser().getListens() == 0) {
            MixpanelTracker mixPanel = MixpanelTracker.getInstance(this);
            mixPanel.track("playback.first.load");
        }
        playFromQueue(startPosition, navItem);
    }

    /**
     * Start / resume playback
     */
    protected final void resumeClip() {
        tryToGetAudioFocus();
        resume();
    }

    /**
     * Start / resume playback
     */
    protected final void startCurrentClip() {
        tryToGetAudioFocus();
        playCurrent();
    }

    protected final void stopClip() {
        // Focus is abandoned before the player stops.
        giveUpAudioFocus();
        stop();
    }

    // Give up audio focus and release all resources
    protected final void killService() {
        giveUpAudioFocus();
        release();
    }

    /**
     * A non-null value replaces the channel name as subtitle in the notification and in the legacy
     * remote metadata.
     */
    protected String getSubtitleOverride() {
        return null;
    }

    /**
     * Every broadcast here goes on the same local action, and receivers tell them apart by which
     * extra is present.
     */
    protected final synchronized void broadcastStopped() {
        if (AppEnvironment.isDevModeEnabled()) {
            Log.d(TAG, "broadcastStopped()");
        }
        Intent intent = new Intent("com.sothree.umano.audio.BROADCAST");
        intent.putExtra("com.sothree.umano.audio.STOPPED", true);
        android.support.v4.content.LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    protected final synchronized void broadcastClipCompleted() {
        Intent intent = new Intent("com.sothree.umano.audio.BROADCAST");
        intent.putExtra("com.sothree.umano.audio.CLIP_COMPLETED", true);
        android.support.v4.content.LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * IDLE or ERROR cancels the notification (IDLE only if shouldStopWhenIdle). Any other state
     * posts a notification refresh to the worker thread and makes sure the progress thread is
     * running. In every case the sessions are updated and the state is broadcast.
     */
    protected final synchronized void onPlayerStateChanged(PlayerState playbackState) {
        if (playbackState == PlayerState.IDLE || playbackState == PlayerState.ERROR) {
            if (playbackState == PlayerState.ERROR || shouldStopWhenIdle()) {
                cancelNotification();
            }

        } else {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.d(TAG, "broadcast NON-IDLE player state.");
            }
            serviceHandler.post(new NotificationRefresher(this));
            // Send out task to start polling playback position
            startProgressThread();
        }

        updateMediaSession(playbackState);

        Intent intent = new Intent("com.sothree.umano.audio.BROADCAST");
        intent.putExtra("com.sothree.umano.audio.SERVICE_STATE", playbackState);
        android.support.v4.content.LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Sent by the progress thread about every 900 ms while playing.
     */
    protected final synchronized void broadcastProgress() {
        long position = getPosition();
        long duration = getDuration();

        Intent intent = new Intent("com.sothree.umano.audio.BROADCAST");
        intent.putExtra("com.sothree.umano.audio.DURATION", duration);
        intent.putExtra("com.sothree.umano.audio.PROGRESS", position);
        android.support.v4.content.LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Does nothing unless the subclass allows a notification, and nothing if there is no current
     * clip. When playing, the notification is posted through startForeground. Otherwise
     * stopForeground(false) drops foreground status but keeps the notification, and notify updates
     * it. Runtime failures while posting are logged and swallowed.
     */
    final void updateNotification() {
        if (shouldShowNotification()) {
            UmanoApplication app = (UmanoApplication) getApplication();
            // The notification is hidden only when a client is bound and the application's
            // playback state value is positive.
            if (appVisible && app.getPlaybackState() > 0) {
                if (AppEnvironment.isDevModeEnabled()) {
                    Log.d(TAG, "Hiding notification as app is visible.");
                }
                cancelNotification();
            } else {
                Clip clip = dataManager.getCurrentClip();
                if (clip != null) {
                    if (AppEnvironment.isDevModeEnabled()) {
                        Log.d(TAG, "Showing PlaybackService notification.");
                    }
                    ClipActionQueue actionQueue = dataManager.getSyncManager();
                    notification = NotificationHelper.buildNotification(this,
                            (UmanoApplication) getApplication(), NOTIFICATION_ID, clip,
                            getSubtitleOverride(), isPlaying(), playbackController.hasPreviousClip(),
                            playbackController.hasNextClip(), actionQueue.isLiked(clip), getPosition(),
                            getDuration(), mediaSession);

                    if (notification != null) {
                        try {
                            if (isPlaying()) {
                                startForeground(NOTIFICATION_ID, notification);
                            } else {
                                stopForeground(false);
                                notificationManager.notify(NOTIFICATION_ID, notification);
                            }
                        } catch (RuntimeException e) {
                            Log.e(TAG, "Failed to run notification, e: " + e);
                        }
                    }
                }
            }
        }
    }

    private final void cancelNotification() {
        // Guards against calls made before onCreate has set the manager. stopForeground(true) also
        // removes the foreground notification.
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
            stopForeground(true);
            notification = null;
        }
    }

    // Send out a task to start polling the playback position
    private final void startProgressThread() {
        // A new poller starts only when none exists or the previous one has ended, so at most one
        // thread polls at a time.
        if (progressThread == null || !progressThread.isAlive()) {
            progressThread = new Thread(new ProgressUpdater(this));
            progressThread.start();
        }
    }

    /**
     * Mirrors the player state into both MediaSessionCompat and the legacy RemoteControlClient.
     * Nothing is updated when there is no current clip.
     */
    private void updateMediaSession(PlayerState playbackState) {
        if (AppEnvironment.isDevModeEnabled()) {
            Log.d(TAG, "updateMediaSession");
        }

        Clip clip = dataManager.getCurrentClip();
        if (clip != null) {
            // Any state not matched by the switch leaves state at 0 (STATE_NONE), with no actions
            // apart from the skip flags added below.
            int state = 0;
            int playbackFlags = 0;
            android.support.v4.media.session.PlaybackStateCompat.Builder psb = new android.support.v4.media.session.PlaybackStateCompat.Builder();

            int remoteTransportFlags = 0;
            switch (playbackState) {
                case IDLE:
                    remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
                    remoteTransportFlags = RemoteControlClient.FLAG_KEY_MEDIA_PLAY;
                    state = PlaybackState.STATE_STOPPED;
                    playbackFlags |= PlaybackState.ACTION_PLAY;
                    break;
                case PLAYING:
                    remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                    remoteTransportFlags = RemoteControlClient.FLAG_KEY_MEDIA_PAUSE
                            | RemoteControlClient.FLAG_KEY_MEDIA_STOP;
                    state = PlaybackState.STATE_PLAYING;
                    playbackFlags |= PlaybackState.ACTION_SEEK_TO | PlaybackState.ACTION_PAUSE
                            | PlaybackState.ACTION_STOP;
                    break;
                case PAUSED:
                    remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
                    remoteTransportFlags = RemoteControlClient.FLAG_KEY_MEDIA_PLAY
                            | RemoteControlClient.FLAG_KEY_MEDIA_STOP;
                    state = PlaybackState.STATE_PAUSED;
                    playbackFlags |= PlaybackState.ACTION_SEEK_TO | PlaybackState.ACTION_PLAY
                            | PlaybackState.ACTION_STOP;
                    break;
                case BUFFERING:
                    remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_BUFFERING);
                    remoteTransportFlags = RemoteControlClient.FLAG_KEY_MEDIA_STOP;
                    state = PlaybackState.STATE_BUFFERING;
                    playbackFlags |= PlaybackState.ACTION_STOP;
                    break;
                case ERROR:
                    psb.setErrorMessage(getString(R.string.error_streaming_failed));
                    remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_ERROR);
                    remoteTransportFlags = RemoteControlClient.FLAG_KEY_MEDIA_PLAY;
                    state = PlaybackState.STATE_ERROR;
                    playbackFlags |= PlaybackState.ACTION_PLAY;
                    break;
                default:
                    break;
            }

            // The speed multiplier lets controllers extrapolate the position between updates.
            float playbackSpeed = ((UmanoApplication)getApplication()).getPlaybackSpeed().getSpeedMultiplier();
            psb.setState(state, getPosition(), playbackSpeed);

            // Skip actions follow what the controller allows. For example, PAUSED with a next clip
            // but no previous one gives SEEK_TO, PLAY, STOP and SKIP_TO_NEXT.
            if (playbackController.hasNextClip()) {
                playbackFlags |= PlaybackState.ACTION_SKIP_TO_NEXT;
                remoteTransportFlags |= RemoteControlClient.FLAG_KEY_MEDIA_NEXT;
            }
            if (playbackController.hasPreviousClip()) {
                playbackFlags |= PlaybackState.ACTION_SKIP_TO_PREVIOUS;
                remoteTransportFlags |= RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS;
            }

            psb.setActions(playbackFlags);

            mediaSession.setPlaybackState(psb.build());
            remoteControlClient.setTransportControlFlags(remoteTransportFlags);

            // Metadata and artwork are pushed only when the clip id changes. clip.getId() is
            // dereferenced here, so it must be non-null.
            if (!clip.getId().equals(currentMediaId)) {
                currentMediaId = clip.getId();

                mediaSession.setMetadata(buildMediaMetadata(clip, null).build());

                // Update Media Session and Remote Control with clip metadata
                RemoteControlClient.MetadataEditor editor =
                        remoteControlClient.editMetadata(true);

                // editMetadata(true) starts from empty, so values from the previous clip,
                // including artwork, are cleared when apply is called.
                editor.putString(
                        MediaMetadataRetriever.METADATA_KEY_ARTIST,
                        getString(R.string.app_name) + " • " + clip.getSourceChannelName());

                editor.putString(
                        MediaMetadataRetriever.METADATA_KEY_ARTIST,
                        getSubtitleOverride() != null ? getSubtitleOverride() : clip.getSourceChannelName());

                editor.putString(
                        MediaMetadataRetriever.METADATA_KEY_TITLE,
                        clip.getTitle());

                editor.putString(
                        MediaMetadataRetriever.METADATA_KEY_ALBUM,
                        (clip.getRecordedBy() != null ? "Narrated by " + clip.getRecordedBy().getName() : ""));

                editor.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, clip.getDurationMillis());

                editor.apply();

                // Get the right size for the artwork
                Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int width = size.x;
                int height = size.y;

                // A fresh target is created for each clip and kept in a field, because Picasso
                // holds targets only weakly. The load is posted to the main looper, because
                // Picasso's into() must be called on the main thread, and this method can run on
                // the worker thread.
                artTarget = new RemoteArtTarget(remoteControlClient, mediaSession, (UmanoApplication) getApplication());
                Handler mainThread = new Handler(Looper.getMainLooper());
                mainThread.post(new AlbumArtLoader(this, clip, width, height));

            }
        }
    }

    /**
     * Here is where we react on the changes of audioFocus, e.g. when a phone call comes in.
     **/
    @Override
    public final void onAudioFocusChange(int focusChange) {
        // A transient loss while playing sets resumeOnFocusGain. A later gain then calls
        // onFocusResumed once, if the player is not playing, before onFocusGained. A permanent
        // loss clears the flag, so no automatic resume follows.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // Resume playback
                if (AppEnvironment.isDevModeEnabled()) {
                    Log.d(TAG, "onAudioFocusChange() - AUDIOFOCUS_GAIN");
                }
                audioFocus = AudioFocusState.Focused;
                if (!isPlaying() && resumeOnFocusGain) {
                    if (AppEnvironment.isDevModeEnabled()) {
                        Log.d(TAG, "Was paused during focus, re-playing clip.");
                    }
                    resumeOnFocusGain = false;
                    onFocusResumed();
                }
                onFocusGained();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                if (AppEnvironment.isDevModeEnabled()) {
                    Log.d(TAG, "onAudioFocusChange() - AUDIOFOCUS_LOSS");
                }
                audioFocus = AudioFocusState.NoFocusNoDuck;
                resumeOnFocusGain = false;
                onFocusLost();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Lost focus for a short time, stay paused until gaining focus
                if (AppEnvironment.isDevModeEnabled()) {
                    Log.d(TAG, "onAudioFocusChange() - AUDIOFOCUS_LOSS_TRANSIENT");
                }
                // Transient loss is recorded as NoFocusCanDuck, the same as a duckable loss.
                audioFocus = AudioFocusState.NoFocusCanDuck;

                if (isPlaying()) {
                    resumeOnFocusGain = true;
                    onFocusLostTransient();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (AppEnvironment.isDevModeEnabled()) {
                    Log.d(TAG, "onAudioFocusChange() - AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                }
                audioFocus = AudioFocusState.NoFocusCanDuck;
                // Lost focus for a short time, but allowed to play at a lower volume
                onFocusLostCanDuck();
                break;
        }
    }

    private final void giveUpAudioFocus() {
        if (AppEnvironment.isDevModeEnabled()) {
            Log.d(TAG, "giveUpAudioFocus");
        }
        // Abandons focus only while holding it. If the abandon is not granted, the state stays
        // Focused.
        if (audioFocus == AudioFocusState.Focused
                && audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            audioFocus = AudioFocusState.NoFocusNoDuck;
        }
    }

    private final void tryToGetAudioFocus() {
        if (AppEnvironment.isDevModeEnabled()) {
            Log.d(TAG, "tryToGetAudioFocus");
        }
        // Requests focus only when not already holding it. A granted request clears any pending
        // resume. If the request is denied, the state is unchanged and the callers still go on to
        // play.
        if (audioFocus != AudioFocusState.Focused
                && audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            resumeOnFocusGain = false;
            audioFocus = AudioFocusState.Focused;
        }
    }

    protected final boolean hasAudioFocus() {
        return audioFocus == AudioFocusState.Focused;
    }

    /**
     * No-op hooks run from onAudioFocusChange for subclasses to react to focus changes.
     */
    protected void onFocusResumed() {
    }

    protected void onFocusGained() {
    }

    protected void onFocusLost() {
    }

    protected void onFocusLostTransient () {
    }

    protected void onFocusLostCanDuck() {
    }

    /**
     * Picasso target for the current clip's artwork: replaced on each clip change and cancelled in
     * onDestroy.
     */
    RemoteArtTarget artTarget;

    static android.support.v4.media.MediaMetadataCompat.Builder buildMediaMetadata(Clip clip, Bitmap bitmap) {
        // Returns null for a null clip. The bitmap is optional and is added as art only when
        // given.
        if (clip == null) return null;

        android.support.v4.media.MediaMetadataCompat.Builder mediaMetadata = new android.support.v4.media.MediaMetadataCompat.Builder();

        mediaMetadata.putString("android.media.metadata.DISPLAY_TITLE", clip.getTitle())
                .putString("android.media.metadata.DISPLAY_SUBTITLE", clip.getSourceChannelName())
                .putString("android.media.metadata.DISPLAY_ICON_URI", clip.getImageUrl())
                .putString("android.media.metadata.MEDIA_ID", clip.getId())
                .putString("android.media.metadata.TITLE", clip.getTitle())
                .putString("android.media.metadata.ARTIST", clip.getSourceChannelName())
                .putString("android.media.metadata.ALBUM_ART_URI", clip.getImageUrl())
                .putLong("android.media.metadata.DURATION", clip.getDurationMillis())
                .putString("android.media.metadata.ALBUM", (clip.getRecordedBy() != null ? "Narrated by " + clip.getRecordedBy().getName() : ""));

        if (bitmap != null) {
            mediaMetadata.putBitmap("android.media.metadata.ART", bitmap);
        }
        return mediaMetadata;
    }

    /**
     * Player operations the subclass implements; handleIntent, the focus wrappers and the session
     * callback dispatch to these.
     */
    protected abstract void playFromQueue(int startPosition, ClipNavigation navItem);

    protected abstract void setSpeed(PlaybackSpeed speed);

    protected abstract boolean shouldShowNotification();

    protected abstract void release();

    protected abstract void resume();

    protected abstract void playCurrent();

    protected abstract void pause();

    protected abstract void stop();

    protected abstract PlayerState getPlayerState();

    protected abstract long getDuration();

    protected abstract long getPosition();

    protected abstract boolean isPlaying();

    protected abstract boolean isPaused();

    protected abstract void seekTo(long pos);
}
