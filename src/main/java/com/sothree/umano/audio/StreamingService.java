/*
 * Plays a queue of audio clips in the background. It uses a MediaPlayer for the clip and a
 * SoundPool for an optional intro sound, and keeps remote controls, an ongoing notification and
 * local broadcasts in step with playback. onStartCommand wraps each command intent in a Message
 * for handler, which runs on a worker HandlerThread. handleIntent maps actions to calls such as
 * playQueuePosition, pause, resume and seekTo. Starting a clip goes playQueuePosition, then
 * startPlayback and prepare (with up to five attempts), then prepareMediaPlayer and prepareAsync.
 * After that onPrepared, onError and onCompletion drive what happens next. Most methods
 * synchronize on the service and share playbackState, currentClip, prepareAttempts and
 * resumePosition, and every setState call broadcasts the new state and updates the notification.
 */
package com.sothree.umano.audio;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.media.SoundPool;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.activities.HomeActivity;
import com.sothree.umano.data.Clip;
import com.sothree.umano.data.ClipManager;
import com.sothree.umano.data.ImageCache;
import com.sothree.umano.data.LikedClips;
import com.sothree.umano.data.ListType;
import com.sothree.umano.data.UrlResolver;
import com.sothree.umano.analytics.Analytics;
import com.sothree.umano.api.ApiClient;
import com.sothree.umano.remote.MediaButtonRegistrar;
import com.sothree.umano.remote.MusicIntentReceiver;
import com.sothree.umano.remote.RemoteControl;
import com.sothree.umano.remote.RemoteControlRegistrar;
import com.sothree.umano.remote.RemoteMetadata;
import com.sothree.umano.widgets.Toaster;

import java.io.IOException;
import java.util.HashMap;

/**
 * The service registers itself as the audio focus listener in requestFocus and as the
 * MediaPlayer's prepared, error, completion, info and seek-complete listener in
 * prepareMediaPlayer.
 */
public class StreamingService extends Service implements AudioManager.OnAudioFocusChangeListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener {

    static private final String TAG = StreamingService.class.getName();

    /**
     * Set true by onStartCommand and false by onDestroy. A service that has only been bound, and
     * never started, leaves it false.
     */
    public static boolean isRunning = false;

    /**
     * requestFocus asks for focus only when this is not Focused, and abandonFocus gives focus up
     * only when it is Focused. Both focus-loss cases in onAudioFocusChange set it to
     * NoFocusCanDuck.
     */
    AudioFocusState audioFocus = AudioFocusState.NoFocusNoDuck;

    // Binder given to clients
    private final IBinder binder;
    private UrlResolver urlResolver;
    /**
     * Counts prepare tries for the current clip. The loop in prepare, retryPrepare and onError all
     * update it, and once it reaches 5 the service enters STATE_ERROR and shuts down.
     */
    private int prepareAttempts;
    private ImageCache imageCache;

    /**
     * Runs a ProgressTask. onPrepared creates a new one only when none exists or the previous one
     * has ended, and onDestroy interrupts it and waits up to 1000 ms for it to finish.
     */
    private Thread progressThread;

    // Used to publish the playback state to remote media controls
    private RemoteControl mediaButtonSession;

    /**
     * Points at MusicIntentReceiver. It is registered as the media button receiver and is also the
     * target of the broadcast PendingIntent handed to each new RemoteControl.
     */
    private ComponentName mediaButtonReceiver;

    /**
     * Set when pauseSound pauses the intro sound. resume reads it to choose between resumeSound
     * and mediaPlayer.start, and resumeSound clears it.
     */
    @SuppressWarnings("PMD.SingularField")
    private boolean autoPaused;

    private AudioManager audioManager;
    private Notification notification;
    private NotificationManager notificationManager;

    ServiceHandler handler;

    /**
     * The SoundPool id returned by load for the intro sound. pauseSound and playSound use it, and
     * it is unloaded when a different intro resource is loaded.
     */
    int soundId;
    /**
     * Resource id of the intro sound currently loaded into soundPool. Zero means nothing is
     * loaded, so the first playSound always loads and never unloads.
     */
    private int loadedClipId;
    SoundPool soundPool;
    /**
     * True while the intro sound is playing. isPlaying counts this as playing even when the
     * MediaPlayer is idle, and pause routes to pauseSound while it is set.
     */
    boolean autoPlaying;

    /**
     * The same id is passed to notify, cancel and startForeground, so all three address one
     * notification.
     */
    private static final int NOTIFY_ID = 122132;

    /**
     * Registered in prepareMediaPlayer and unregistered in resetPlayer. Because prepare always
     * calls resetPlayer first, the receiver is registered at most once at a time.
     */
    private final IntentFilter noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    private final NoisyReceiver noisyReceiver;

    private ClipManager clipStore;
    private MediaPlayer mediaPlayer;

    // Actual playback state
    PlayerState playbackState = PlayerState.STATE_IDLE;

    /**
     * Assigned only in playQueuePosition and not cleared by stop. After a stop, getDuration
     * therefore still returns an estimate for the last clip.
     */
    private Clip currentClip;

    // Whether playback was paused by a focus loss and should resume when focus returns
    private boolean pausedByFocusLoss = false;

    /**
     * While true, updateProgressNotification does nothing. playQueuePosition and onSeekComplete
     * reset it to false.
     */
    private boolean seeking = false;

    /**
     * Guards markListened so that a clip is marked listened and synced at most once between two
     * calls to playQueuePosition.
     */
    private boolean listenedRecorded;

    /**
     * Acquired in resume and prepare, and released in pause, resetPlayer and onDestroy. Every call
     * is guarded by isHeld, so the lock is never acquired twice or released when free.
     */
    private WifiManager.WifiLock wifiLock;

    /**
     * Scaled position at the last notification progress refresh. updateProgressNotification
     * compares against it to refresh at most once per 10000 ms of playback.
     */
    private int lastProgressUpdate;

    /**
     * Clients being bound suppresses the notification. broadcastState shows it only while this is
     * false and cancels it otherwise.
     */
    private boolean bound = false;

    /**
     * Kept after showNotification so that updateProgressNotification can change the progress bars
     * and re-post the same notification without rebuilding it.
     */
    private RemoteViews normalView;
    private RemoteViews expandedView;

    // Position to resume playback from once the player has been prepared again
    private int resumePosition = 0;

    /**
     * Looper of the worker HandlerThread. onDestroy quits it, which ends that thread and drops any
     * messages or delayed tasks still queued.
     */
    @SuppressWarnings("PMD.DoNotUseThreads")
    private Looper workerLooper;

    /**
     * Both helpers receive this service, so noisyReceiver is never null and the null check in
     * resetPlayer always passes.
     */
    public StreamingService() {
        this.binder = new LocalBinder(this);
        this.noisyReceiver = new NoisyReceiver(this);
    }

    /**
     * Called when the service is first created.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        final UmanoApplication app = (UmanoApplication) getApplication();

        // Created once and reused for every clip through reset. onDestroy releases it and sets the
        // field to null.
        this.mediaPlayer = new MediaPlayer();

        this.clipStore = ClipManager.getInstance(app);
        this.urlResolver = UrlResolver.getInstance(app);

        // Runs at audio thread priority. Commands, delayed intro checks and the unbind release
        // task all execute on this thread rather than the main thread.
        @SuppressWarnings("PMD.DoNotUseThreads")
        final HandlerThread handlerThread = new HandlerThread("UmanoStreamingService:WorkerThread", Process.THREAD_PRIORITY_AUDIO);
        handlerThread.start();
        this.workerLooper = handlerThread.getLooper();

        // Initialize the necessary members
        this.handler = new ServiceHandler(workerLooper, this);

        this.audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        this.imageCache = ImageCache.getInstance(getApplicationContext());

        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // A full-mode Wi-Fi lock keeps the radio awake while streaming. It is taken only around
        // active playback or preparation.
        this.wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");

        this.mediaButtonReceiver = new ComponentName(this, MusicIntentReceiver.class);

        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Allows a single stream on the music stream type. A second play of the intro sound
        // therefore takes the place of the first.
        this.soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        // Starting at zero makes the first playSound load the intro resource.
        this.loadedClipId = 0;

        // Mark as bound and broadcast the current state
        onFocus();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding sets bound, so the broadcast that follows cancels the notification and leaves
        // the foreground state.
        onFocus();
        return this.binder;
    }

    @Override
    public void onRebind(Intent intent) {
        // Reached only because onUnbind returns true. It restores bound the same way as onBind.
        super.onRebind(intent);
        onFocus();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for later binds, which sets bound again.
        onUnfocus();
        return true;
    }

    private void onFocus() {
        Log.i(TAG, "onFocus");
        this.bound = true;
        broadcastState();
    }

    private void onUnfocus() {
        Log.i(TAG, "onUnfocus");
        this.bound = false;
        // The release task runs on the worker thread 500 ms after the last client unbinds, and
        // does not check bound again here.
        this.handler.postDelayed(new CastPlaybackReleaseTask(this), 500);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // Every start request is handed to the worker thread, with the startId in arg1 and the
        // intent in obj.
        Message msg = this.handler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        this.handler.sendMessage(msg);

        isRunning = true;
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // stop runs first, so remote controls, receivers and the notification are torn down while
        // the player still exists. The player itself is released only after the progress thread
        // has been interrupted and joined.
        stop();

        if (this.soundPool != null) {
            this.soundPool.release();
        }

        if (this.wifiLock.isHeld()) this.wifiLock.release();

        if (this.progressThread != null) {
            this.progressThread.interrupt();

            try {
                this.progressThread.join(1000);
            } catch (InterruptedException e) {
                Log.e(TAG, "", e);
            }
        }

        if (this.mediaPlayer != null) {
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }

        // Quitting the looper ends the worker thread. Any commands or delayed tasks still queued
        // on handler are discarded.
        this.workerLooper.quit();

        stopForeground(true);

        isRunning = false;
    }

    @SuppressWarnings("PMD.CyclomaticComplexity")
    private void handleIntent(Intent intent) {
        // A null intent or a null action is only logged, and nothing else happens.
        if (intent == null) {
            Log.e(TAG, "Intent was null.");
        } else if (intent.getAction() == null) {
            Log.e(TAG, "Intent action was null.");
        } else {
            final String action = intent.getAction();

            Log.d(TAG, "StreamingService intent action received: " + action);

            if (action.equals("com.sothree.umano.streaming.START_PLAY")) {
                synchronized (this) {
                    // A missing QUEUE_POSITION extra yields -1, which is passed unchanged to
                    // playQueuePosition.
                    int position = intent.getIntExtra("com.sothree.umano.streaming.QUEUE_POSITION", -1);
                    this.playQueuePosition(position);
                }
            } else if (action.equals("com.sothree.umano.streaming.TOGGLE")) {
                // Toggle pauses when playing, resumes when paused, and otherwise starts the clip
                // at the stored queue position from the beginning.
                if (isPlaying()) {
                    boolean keepAudioFocus = intent.getBooleanExtra("com.sothree.umano.streaming.KEEP_AUDIO_FOCUS", false);
                    this.pause(keepAudioFocus);
                } else if (isPaused()) {
                    this.resume();
                } else {
                    this.playCurrent();
                }
            } else if (action.equals("com.sothree.umano.streaming.PLAY")) {
                // When the service is neither paused nor idle, for example while playing, this
                // restarts the current queue position through playCurrent.
                if (isPaused()) {
                    this.resume();
                } else {
                    this.playCurrent();
                }
            } else if (action.equals("com.sothree.umano.streaming.PLAY_BY_ALARM")) {
                Analytics.getInstance().track("android - opened app from alarm");

                UmanoApplication app = (UmanoApplication) this.getApplication();

                // Move the alarm ahead 24 hours
                app.setAlarmTime(app.getAlarmTime() + 24 * 60 * 60 * 1000L);

                if (this.isPaused()) {
                    this.resume();
                } else {
                    this.playCurrent();
                }
            } else if (action.equals("com.sothree.umano.streaming.PAUSE")) {
                // Listening progress is recorded before pausing, while getPosition still reflects
                // the playing clip. If nothing is playing, the action fully stops the service's
                // playback.
                if (isPlaying()) {
                    this.trackListened();
                    boolean keepAudioFocus = intent.getBooleanExtra("com.sothree.umano.streaming.KEEP_AUDIO_FOCUS", false);
                    this.pause(keepAudioFocus);
                } else {
                    this.stop();
                }
            } else if (action.equals("com.sothree.umano.streaming.PAUSE_BY_ALARM")) {
                // Unlike PAUSE, this action does nothing when playback is not active.
                if (isPlaying()) {
                    this.trackListened();
                    boolean keepAudioFocus = intent.getBooleanExtra("com.sothree.umano.streaming.KEEP_AUDIO_FOCUS", false);
                    this.pause(keepAudioFocus);
                }
            } else if (action.equals("com.sothree.umano.streaming.STOP")) {
                this.stop();
            } else if (action.equals("com.sothree.umano.streaming.NEXT_ARTICLE")) {
                // Both tracking calls read the position and duration of the current clip, so they
                // must run before playNext replaces currentClip.
                this.trackListened();
                this.trackSkip();
                this.playNext();
            } else if (action.equals("com.sothree.umano.streaming.PREVIOUS_ARTICLE")) {
                // getPosition is scaled. With the multiplier preference set, 5000 corresponds to
                // about 3571 ms of player time. Below that the previous clip plays, and otherwise
                // the current clip restarts at 0.
                if (this.getPosition() < 5000) {
                    this.trackListened();
                    this.playPrevious();
                } else {
                    this.seekTo(0);
                }
            } else if (action.equals("com.sothree.umano.streaming.SEEK_TO")) {
                if (intent.hasExtra("com.sothree.umano.streaming.SEEK_TO")) {
                    // The extra is a scaled position. seekTo divides it by the multiplier, and a
                    // missing extra leaves playback untouched.
                    int position = intent.getIntExtra("com.sothree.umano.streaming.SEEK_TO", 0);
                    this.seekTo(position);
                }
            } else if (action.equals("com.sothree.umano.streaming.REWIND")) {
                if (intent.hasExtra("com.sothree.umano.streaming.REWIND")) {
                    int time = intent.getIntExtra("com.sothree.umano.streaming.REWIND", 0);
                    // Worked case: at scaled position 12000 with REWIND 15000, 12000 - 15000 is
                    // -3000, which Math.max clamps to 0.
                    this.seekTo(Math.max(0, this.getPosition() - time));
                }
            } else if (action.equals("com.sothree.umano.streaming.CHANGE_SPEED")) {
                if (intent.hasExtra("com.sothree.umano.streaming.CHANGE_SPEED")) {
                    boolean fullSpeed = intent.getBooleanExtra("com.sothree.umano.streaming.CHANGE_SPEED", false);
                    // A missing extra leaves the speed unchanged. Otherwise changeSpeed
                    // re-prepares the clip.
                    this.changeSpeed(fullSpeed);
                }
            } else if (action.equals("com.sothree.umano.streaming.KILL")) {
                this.shutdown();
            } else if (action.equals("com.sothree.umano.streaming.LIKE_ARTICLE")) {
                this.toggleLike();
            }
        }
    }

    /**
     * Returns 0 unless the player is playing, or paused with a clip. Otherwise it multiplies the
     * player's position by 1.4 when the boolean preference read here is set. For example, a player
     * position of 10000 reports 14000.
     */
    private synchronized int getPosition() {
        int position = 0;
        if ((this.currentClip != null && this.playbackState == PlayerState.STATE_PAUSED)
                || this.playbackState == PlayerState.STATE_PLAYING) {
            UmanoApplication app = (UmanoApplication) this.getApplication();

            double multiplier = app.getBooleanPreference("Umano2x") ? 1.4 : 1.0;

            position = (int) (multiplier * this.mediaPlayer.getCurrentPosition());
        }

        return position;
    }

    /**
     * While paused or playing, the player's duration is scaled the same way as in getPosition. In
     * other states the length is estimated from the config intro length plus the clip duration,
     * both multiplied by 1000. For example, 3 and 120 give 123000. Without a clip the result is 0.
     */
    private synchronized int getDuration() {
        int duration = 0;
        if (this.currentClip != null) {
            UmanoApplication app = (UmanoApplication) this.getApplication();

            if (this.playbackState == PlayerState.STATE_PAUSED || this.playbackState == PlayerState.STATE_PLAYING) {

                double multiplier = app.getBooleanPreference("Umano2x") ? 1.4 : 1.0;

                duration = (int) (multiplier * this.mediaPlayer.getDuration());
            } else {
                duration = (int)(1000.0 * (app.getConfig().getIntroLength() + this.currentClip.getDuration()));
            }
        }
        return duration;
    }

    /**
     * The intro sound counts as playing whatever the playback state, so pause and toggle work
     * during the intro.
     */
    private synchronized boolean isPlaying() {
        return (this.playbackState == PlayerState.STATE_PLAYING && this.mediaPlayer.isPlaying()) || this.autoPlaying;
    }

    /**
     * True only for a paused MediaPlayer with no intro sound running.
     */
    private synchronized boolean isPaused() {
        return this.playbackState == PlayerState.STATE_PAUSED && !this.mediaPlayer.isPlaying() && !this.autoPlaying;
    }

    /**
     * Sets STATE_PLAYING before any sound starts. If the wanted intro resource differs from the
     * loaded one, the old sound is unloaded and the new one loaded, and SoundLoadListener receives
     * the PlayCheckTask. If it is already loaded, the sound plays at full volume, priority 1, no
     * loop, normal rate, and the task runs after 2000 ms.
     */
    private synchronized void playSound() {

        this.setState(PlayerState.STATE_PLAYING);

        final UmanoApplication app = (UmanoApplication) getApplication();

        Runnable task = new PlayCheckTask(this);

        // If a different sound is loaded, load the current one
        // otherwise play it right away
        if (this.loadedClipId != app.getIntroSoundResource()) {

            // Unload the previous soundId
            if (this.loadedClipId != 0) {
                this.soundPool.unload(this.soundId);
            }

            this.loadedClipId = app.getIntroSoundResource();
            this.soundId = this.soundPool.load(getApplicationContext(), app.getIntroSoundResource(), 1);
            // The listener is set after load is called and receives the same PlayCheckTask that
            // the already-loaded branch posts.
            this.soundPool.setOnLoadCompleteListener(new SoundLoadListener(this, task));
        } else {

            this.soundPool.play(this.soundId, 1f, 1f, 1, 0, 1f);

            this.autoPlaying = true;
            this.handler.postDelayed(task, 2000);
        }
    }

    /**
     * Does nothing unless the intro is playing. autoPause pauses every SoundPool stream, and
     * autoPaused makes resume route back to resumeSound.
     */
    private synchronized void pauseSound() {
        if (this.autoPlaying) {
            this.soundPool.autoPause();
            this.autoPlaying = false;
            this.autoPaused = true;
        }
    }

    /**
     * Resumes every paused SoundPool stream and schedules ResumeTask 2000 ms later on the worker
     * thread. Unlike pauseSound, it does not check any flag first.
     */
    private synchronized void resumeSound() {
        this.soundPool.autoResume();
        this.autoPlaying = true;
        this.autoPaused = false;

        Runnable task = new ResumeTask(this);

        this.handler.postDelayed(task, 2000);
    }

    @SuppressLint("InlinedApi")
    final synchronized void resume() {
        // Has no effect outside STATE_PAUSED, which is why onPrepared sets that state before
        // calling this.
        if (this.playbackState == PlayerState.STATE_PAUSED) {

            requestFocus();

            if (!this.wifiLock.isHeld()) {
                this.wifiLock.acquire();
            }

            if (this.autoPaused) {
                this.resumeSound();
            } else {
                this.mediaPlayer.start();
            }

            // The session exists only between prepareMediaPlayer and the next resetPlayer.
            if (this.mediaButtonSession != null) {
                this.mediaButtonSession.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
            }

            // setState broadcasts STATE_PLAYING, which also re-posts the notification with the
            // pause button showing when no client is bound.
            this.setState(PlayerState.STATE_PLAYING);
        }
    }

    @SuppressLint("InlinedApi")
    private synchronized void pause(boolean keepAudioFocus) {
        if (this.playbackState == PlayerState.STATE_PLAYING) {

            if (this.wifiLock.isHeld()) {
                this.wifiLock.release();
            }

            if (this.autoPlaying) {
                this.pauseSound();
            } else {
                this.mediaPlayer.pause();
            }

            // Giving up focus only applies when audioFocus is Focused. The focus-loss path sets it
            // to NoFocusCanDuck first, so abandonFocus skips there and the listener stays
            // registered for a later AUDIOFOCUS_GAIN.
            if (!keepAudioFocus) {
                abandonFocus();

                if (this.notification != null) {
                    try {
                        this.notificationManager.notify(NOTIFY_ID, this.notification);
                    } catch (RuntimeException e) { /* NOPMD */ }
                }
            }

            if (this.mediaButtonSession != null) {
                this.mediaButtonSession.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
            }

            this.setState(PlayerState.STATE_PAUSED);
        }
    }

    @SuppressLint("InlinedApi")
    private synchronized void stop() {
        if (this.mediaButtonSession != null) {
            this.mediaButtonSession.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
        }
        this.resetPlayer();
        this.cancelNotification();
        this.abandonFocus();
        this.setState(PlayerState.STATE_IDLE);
        this.broadcastStopped();
    }

    /**
     * Replays the stored queue position from the beginning, because playQueuePosition resets
     * resumePosition to 0.
     */
    private synchronized void playCurrent() {
        final UmanoApplication app = (UmanoApplication) getApplication();

        int position = app.getQueuePosition();

        this.playQueuePosition(position);
    }

    @SuppressWarnings("PMD.NPathComplexity")
    private synchronized void playNext() {
        final UmanoApplication app = (UmanoApplication) getApplication();

        LikedClips likedClips = this.clipStore.getLikedClips();

        int position = app.getQueuePosition();
        Clip clip = this.clipStore.getClip(ListType.QUEUE.toString(), (position + 1));

        if (app.getBooleanPreference("UmanoAutoSkipListened")) {
            while (clip != null && likedClips.isListened(clip)) {
                position++;
                clip = this.clipStore.getClip(ListType.QUEUE.toString(), (position + 1));
            }
        }

        if (!app.getUser().hasPremium()) {
            while (clip != null && clip.isPremium()) {
                position++;
                clip = this.clipStore.getClip(ListType.QUEUE.toString(), (position + 1));
            }
        }

        this.playQueuePosition(position + 1);
    }

    /**
     * Looks only at the slot directly after the stored position. It applies none of the listened
     * or premium skipping that playNext does.
     */
    private synchronized boolean hasNext() {
        final UmanoApplication app = (UmanoApplication) getApplication();

        final int position = app.getQueuePosition();
        Clip nextClip = this.clipStore.getClip(ListType.QUEUE.toString(), (position + 1));

        return (nextClip != null);
    }

    @SuppressWarnings("PMD.NPathComplexity")
    private synchronized void playPrevious() {
        final UmanoApplication app = (UmanoApplication) getApplication();

        int position = app.getQueuePosition();
        Clip clip = this.clipStore.getClip(ListType.QUEUE.toString(), (position - 1));

        if (!app.getUser().hasPremium()) {
            while (clip != null && clip.isPremium()) {
                position--;
                clip = this.clipStore.getClip(ListType.QUEUE.toString(), (position - 1));
            }
        }

        this.playQueuePosition(position - 1);
    }

    private synchronized void playQueuePosition(int position) {
        final UmanoApplication app = (UmanoApplication) getApplication();

        // A running intro sound is paused before the new lookup, whichever branch follows.
        this.pauseSound();

        final Clip clip = this.clipStore.getClip(ListType.QUEUE.toString(), position);

        // A null clip ends the queue: the store is saved and the service shuts down.
        if (clip == null) {
            this.clipStore.save();
            this.shutdown();
        } else if (clip.isPremium() && !app.getUser().hasPremium()) {
            // A premium clip for a user without premium returns with the queue position and
            // currentClip unchanged.
            return;
        } else {
            Log.d(TAG, "Playing article " + clip.getTitle());

            // The position is saved before playback starts, so playCurrent, playNext and hasNext
            // work from the new clip even if preparing it fails.
            app.setQueuePosition(position);
            this.clipStore.save();

            this.currentClip = clip;

            // These three fields hold per-clip state and are reset here so that nothing carries
            // over from the previous clip.
            this.listenedRecorded = false;

            this.seeking = false;

            this.resumePosition = 0;

            // Pre cache the next article's image
            final Clip next = this.clipStore.getClip(ListType.QUEUE.toString(), position + 1);

            // The next clip may be null at the end of the queue. cacheArticleImage ignores null.
            this.cacheArticleImage(next);

            this.startPlayback();
        }
    }

    /**
     * Prefetches only images that are not already cached, sized to the display width and the clip
     * detail image height in pixels. If either size is not positive, nothing is fetched.
     */
    private synchronized void cacheArticleImage(Clip clip) {
        if (clip != null && this.imageCache.getBitmap(clip.getImageUrl()) == null) {
            WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            int width = wm.getDefaultDisplay().getWidth();
            int height = (int)this.getResources().getDimension(R.dimen.clip_detail_image_height);

            if (width > 0 && height > 0) {
                this.imageCache.prefetch(clip.getImageUrl(), width, height);
            }
        }
    }

    /**
     * stop releases playback resources first. stopSelf then ends the service, and stopForeground
     * removes any remaining foreground notification.
     */
    private void shutdown() {
        this.stop();
        this.stopSelf();
        this.stopForeground(true);
    }

    /**
     * Takes a scaled position and converts it back to player time. For example, 14000 with the
     * multiplier preference set becomes (int)(14000 / 1.4) = 10000. Without a current clip nothing
     * happens.
     */
    private synchronized void seekTo(int position) {
        if (this.currentClip != null) {
            final UmanoApplication app = (UmanoApplication) getApplication();

            double multiplier = app.getBooleanPreference("Umano2x") ? 1.4 : 1.0;

            int newPosition = (int)(position / multiplier);

            Log.d(TAG, "Seeking to: " + newPosition);

            this.mediaPlayer.seekTo(newPosition);
        }
    }

    /**
     * When fullSpeed is true, the player position is scaled by 1.4 and kept as resumePosition, so
     * 10000 becomes 14000. startPlayback prepares the clip again, and onPrepared seeks there
     * through seekTo, which divides by the multiplier of the preference at that time.
     */
    private synchronized void changeSpeed(boolean fullSpeed) {
        // With fullSpeed false the multiplier is 1.0, so resumePosition is the raw player
        // position.
        double multiplier = fullSpeed ? 1.4 : 1.0;

        this.resumePosition = (int) (multiplier * this.mediaPlayer.getCurrentPosition());

        this.trackPlayback();

        // startPlayback re-prepares, and prepare picks the fast or normal audio path from the
        // preference as it stands now. A raw position of 0 leaves resumePosition at 0, so
        // onPrepared starts the clip from its beginning.
        this.startPlayback();
    }

    /**
     * The state moves to NoFocusNoDuck only when the system grants the abandon request. Otherwise
     * audioFocus stays Focused.
     */
    private void abandonFocus() {
        // Dont' abandon if it was never focused
        if (this.audioFocus == AudioFocusState.Focused) {
            // Abandon audio focus
            if(this.audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                this.audioFocus = AudioFocusState.NoFocusNoDuck;
            }
        }
    }

    /**
     * Requests permanent focus on the music stream. audioFocus changes only when the request is
     * granted, so a refused request is asked again on the next resume.
     */
    private void requestFocus() {
        // Request audio focus for playback
        if (this.audioFocus != AudioFocusState.Focused) {
            int result = this.audioManager.requestAudioFocus(this,
                    // Use the music stream.
                    AudioManager.STREAM_MUSIC,
                    // Request permanent focus.
                    AudioManager.AUDIOFOCUS_GAIN);

            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                this.audioFocus = AudioFocusState.Focused;
            }
        }
    }

    /**
     * Always begins a fresh prepare sequence at attempt 0.
     */
    private boolean startPlayback() {
        return this.prepare(0);
    }

    /**
     * Returns false without trying when there is no clip or audio path. Each pass resets the
     * player and uses a local URL when urlResolver has one, otherwise the online base URL plus the
     * chosen path. Offline with no local copy sets attempts to 5 and calls onError, which raises
     * the count to 6 and shuts down. A thrown exception goes to retryPrepare, and the loop ends
     * once attempts reach 5.
     */
    private synchronized boolean prepare(int attempt) {
        if (this.currentClip == null || this.currentClip.getAudioPath() == null) {
            Log.e(TAG, "The article or url was null, cannot play.");
            return false;
        } else {
            final UmanoApplication app = (UmanoApplication) getApplication();
            this.prepareAttempts = attempt;
            while (this.prepareAttempts < 5) {

                Log.d(TAG, "Attempt number " + (this.prepareAttempts + 1) + " to prepare MediaPlayer");

                try {
                    this.resetPlayer();

                    if (!this.wifiLock.isHeld()) this.wifiLock.acquire();

                    // The fast path is used only when the preference is set and the clip has a
                    // fast audio path. Otherwise the normal path is used.
                    boolean preferUmano2x = app.getBooleanPreference("Umano2x") && this.currentClip != null && this.currentClip.getFastAudioPath() != null;

                    String url = this.urlResolver.getLocalUrl(currentClip, preferUmano2x);
                    if (url == null) {
                        if (app.isOnline()) {
                            url = app.getConfig().getAudioBaseUrl() + (preferUmano2x ? this.currentClip.getFastAudioPath() : this.currentClip.getAudioPath());
                        } else {
                            this.prepareAttempts = 5;
                            onError(this.mediaPlayer, 0, 0);
                            return false;
                        }
                    }

                    Log.i(TAG, "Initializing MediaPlayer: " + url);

                    // prepareAsync returns at once, so true here means only that preparing has
                    // begun. Failures after this point arrive through onError.
                    prepareMediaPlayer(url);

                    // Success, stop trying
                    return true;

                } catch (Exception e) {
                    Log.e(TAG, "startMediaPlayer(): Exception: " + e);
                    this.retryPrepare();
                }
            }

            return false;
        }
    }

    /**
     * After the fifth failure, a toast is shown, STATE_ERROR is set and broadcast, and the service
     * shuts down. The extra broadcastState sends the same state again.
     */
    private synchronized void retryPrepare() {
        // Try again
        this.prepareAttempts++;
        if (this.prepareAttempts >= 5) {
            Toaster.makeText(getApplicationContext(), this.getResources().getString(R.string.streaming_connection_error_toast), Toast.LENGTH_LONG).show();
            this.setState(PlayerState.STATE_ERROR);
            this.broadcastState();
            this.shutdown();
        }
    }

    /**
     * Returns the player to its idle state and unregisters the remote control. Setting the session
     * to null makes prepareMediaPlayer build a new one. The noisy receiver is unregistered, with
     * the IllegalArgumentException thrown when it was not registered ignored.
     */
    private void resetPlayer() {
        // Reset the MediaPlayer
        if (this.mediaPlayer != null) this.mediaPlayer.reset();

        if (this.mediaButtonSession != null) {
            RemoteControlRegistrar.unregister(this.audioManager, this.mediaButtonSession);
        }

        this.mediaButtonSession = null;

        try {
            if (this.noisyReceiver != null) this.unregisterReceiver(this.noisyReceiver);
        } catch (IllegalArgumentException e) { /* NOPMD */ }

        if (this.wifiLock.isHeld()) this.wifiLock.release();
    }

    @SuppressLint("NewApi")
    private void prepareMediaPlayer(String url) throws IOException {
        synchronized(this) {
            this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            this.mediaPlayer.setOnPreparedListener(this);
            this.mediaPlayer.setOnErrorListener(this);
            this.mediaPlayer.setOnCompletionListener(this);
            this.mediaPlayer.setOnInfoListener(this);
            this.mediaPlayer.setOnBufferingUpdateListener(new BufferingListener(this));
            this.mediaPlayer.setOnSeekCompleteListener(this);

            this.mediaPlayer.setDataSource(this, Uri.parse(url));

            // Entering STATE_BUFFERING broadcasts it, and shows the playing-style notification
            // when no client is bound.
            this.setState(PlayerState.STATE_BUFFERING);

            Log.d(TAG, "MediaPlayer preparing asynchronously");
            this.mediaPlayer.prepareAsync();

            MediaButtonRegistrar.register(this.audioManager, this.mediaButtonReceiver);
            this.registerReceiver(this.noisyReceiver, this.noisyFilter);

            if (this.mediaButtonSession == null) {
                Intent buttonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                buttonIntent.setComponent(this.mediaButtonReceiver);

                this.mediaButtonSession = new RemoteControl(
                        PendingIntent.getBroadcast(this, 0, buttonIntent, 0));

                RemoteControlRegistrar.register(
                        this.audioManager,
                        this.mediaButtonSession);
            }

            // Remote controls show buffering until onPrepared calls resume or playSound. The flags
            // offer stop, pause, play, next and previous.
            this.mediaButtonSession.setPlaybackState(RemoteControlClient.PLAYSTATE_BUFFERING);
            this.mediaButtonSession.setTransportControlFlags(
                    RemoteControlClient.FLAG_KEY_MEDIA_STOP
                            | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE
                            | RemoteControlClient.FLAG_KEY_MEDIA_PLAY
                            | RemoteControlClient.FLAG_KEY_MEDIA_NEXT
                            | RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS);

            RemoteMetadata metadata = this.mediaButtonSession.editMetadata(true);
            metadata
                    .put(MediaMetadataRetriever.METADATA_KEY_ARTIST, this.currentClip.getSource())
                    .put(MediaMetadataRetriever.METADATA_KEY_ALBUM, this.currentClip.getAlbum())
                    .put(MediaMetadataRetriever.METADATA_KEY_TITLE, this.currentClip.getTitle())
                    .put(MediaMetadataRetriever.METADATA_KEY_DURATION, this.currentClip.getDuration() * 1000);

            Bitmap image = this.imageCache.getBitmap(this.currentClip.getImageUrl());
            if (image != null) {

                try {
                    // Artwork is a copy in ARGB_8888. Running out of memory here only drops the
                    // artwork, and preparing continues.
                    Bitmap artwork = image.copy(Bitmap.Config.ARGB_8888, false);
                    metadata.put(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, artwork);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }

            // apply commits every value set through this editor in one step.
            metadata.apply();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        synchronized(this) {
            Log.d(TAG, "Prepared");

            // A progress thread that is still running is reused across clips rather than
            // duplicated.
            if (this.progressThread == null || !this.progressThread.isAlive()) {
                // Update the progress while audio plays
                this.progressThread = new Thread(new ProgressTask(this));
                this.progressThread.start();
            }

            Log.d(TAG, "Prepared about to play");

            // Set directly, without a broadcast, so that the checks in resume (which requires
            // PAUSED) pass. playSound then sets PLAYING itself.
            this.playbackState = PlayerState.STATE_PAUSED;

            // Resume at the saved position if there is one,
            // otherwise start the clip, with the intro sound unless the clip skips it
            if (this.resumePosition > 0) {
                // Resuming before seeking starts the player. seekTo then divides the saved scaled
                // position by the current multiplier, and onSeekComplete clears resumePosition.
                this.resume();
                this.seekTo(this.resumePosition);
            } else {
                if (this.currentClip.skipsIntro()) {
                    this.resume();
                } else {
                    this.playSound();
                }

                // Only fresh starts are tracked here. changeSpeed tracks its own restart before
                // re-preparing.
                this.trackPlayback();
            }

            this.updateProgressNotification();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Every error advances the shared count and retries from that count. Errors 1 through 4
        // re-prepare, so the clip is prepared five times in all (attempts 0 to 4), and the fifth
        // error enters STATE_ERROR and shuts down.
        this.prepareAttempts++;

        if (this.prepareAttempts < 5) {
            Log.e(TAG, "Attempt number " + (this.prepareAttempts + 1) + " to prepare MediaPlayer.");

            Log.e(TAG, "What: " + what + " " + extra);

            this.prepare(this.prepareAttempts);
        } else {
            this.setState(PlayerState.STATE_ERROR);
            this.shutdown();
        }

        // Returning true marks the error as handled, so the MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != null) {
            final UmanoApplication app = (UmanoApplication) getApplication();

            this.trackListened();

            // When this preference is set, playback stops after each clip. Otherwise playNext
            // advances, and shuts down at the end of the queue.
            if (!app.getBooleanPreference("UmanoFinitePlay")) {
                this.playNext();
            } else {
                this.stop();
            }
        }
    }

    /**
     * The clip id is omitted when there is no current clip. The 2x property reads yes or no from
     * the multiplier preference.
     */
    private void trackPlayback() {
        UmanoApplication app = (UmanoApplication) this.getApplication();

        HashMap<String, String> properties = new HashMap<String, String>();
        if (this.currentClip != null) {
            properties.put("clip id", this.currentClip.getId());
        }
        properties.put("2x", app.getBooleanPreference("Umano2x") ? "yes" : "no");

        Analytics.getInstance().track("android - playing online", properties);
    }

    private void trackListened() {
        if (this.currentClip != null) {
            // Position and duration are scaled by the same multiplier, so the ratio is plain
            // player time. A zero duration gives NaN or Infinity, which fails the 0 to 1 check,
            // and nothing is tracked.
            float fogPercentage = this.getPosition() * 1.0F / this.getDuration();

            HashMap<String, String> properties = new HashMap<String, String>();
            if (fogPercentage >= 0 && fogPercentage <= 1.0) {
                properties.put("percent", Float.toString(fogPercentage));
                properties.put("clip id", this.currentClip.getId());
                properties.put("length", this.currentClip.getLength());

                String event;
                // Worked case: 45000 of 100000 gives 0.45, which is at least 0.4 but below 0.9.
                // That selects the "listened more than one half" event.
                if (fogPercentage >= 0.9) {
                    event = "android - listened complete";
                } else if (fogPercentage >= 0.4) {
                    event = "android - listened more than one half";
                } else if (fogPercentage >= 0.2) {
                    event = "android - listened more than one quarter";
                } else {
                    event = "android - listened less than one quarter";
                }

                Analytics.getInstance().track(event, properties);
            }
        }
    }

    private synchronized void trackSkip() {
        final UmanoApplication app = (UmanoApplication) this.getApplication();

        if (this.currentClip != null && app.getUser() != null) {
            // The ratio is computed as in trackListened. For example, 30000 of 100000 is 0.3,
            // below 0.75, so the skip is tracked, added and synced, while 80000 of 100000 records
            // nothing. NaN from a zero duration fails the comparison.
            float fogPercent = this.getPosition() * 1.0F / this.getDuration();

            if (fogPercent < 0.75f) {

                HashMap<String, String> properties = new HashMap<String, String>();
                properties.put("clip id", this.currentClip.getId());

                Analytics.getInstance().track("android - skipped", properties);

                LikedClips likedClips = this.clipStore.getLikedClips();
                likedClips.addSkipped(this.currentClip.getId());
                likedClips.sync(app.getUser().getToken(), ApiClient.getInstance(this.getApplicationContext()));
            }
        }
    }

    /**
     * Returns true only on the call that first records the clip as listened. The position is in
     * whole seconds and must strictly exceed the threshold. With a threshold of 30, 30999 ms gives
     * 30 and does not count, while 31000 ms gives 31 and does.
     */
    private synchronized boolean markListened() {
        final UmanoApplication app = (UmanoApplication) this.getApplication();

        boolean marked = false;
        
        // Mark as listened once the position passes the configured threshold
        if (this.currentClip == null || app.getUser() == null) {
            marked = false;
        } else if ((this.getPosition() / 1000) > app.getConfig().getListenedThreshold() && !this.listenedRecorded) {
            this.listenedRecorded = true;

            this.currentClip.setListened(true);

            this.clipStore.updateClip(this.currentClip);
            this.clipStore.save();

            HashMap<String, String> properties = new HashMap<String, String>();
            properties.put("Clip ID", this.currentClip.getId());

            Analytics.getInstance().track("android - listened", properties);

            LikedClips likedClips = this.clipStore.getLikedClips();
            likedClips.addListened(this.currentClip.getId());
            likedClips.sync(app.getUser().getToken(), ApiClient.getInstance(this.getApplicationContext()));

            marked = true;
        }
        
        return marked;
    }

    private synchronized boolean toggleLike() {
        boolean liked = false;

        final UmanoApplication app = (UmanoApplication) this.getApplication();

        if (this.currentClip == null || app.getUser() == null) {
            liked = false;
        } else {
            LikedClips likedClips = this.clipStore.getLikedClips();
            HashMap<String, String> properties = new HashMap<String, String>();
            // The property is "1" when the clip is not yet liked, meaning it records the state the
            // clip is about to take.
            properties.put("on", likedClips.isLiked(this.currentClip) ? "0" : "1");
            Analytics.getInstance().track("android - notification like", properties);

            this.currentClip.setLiked(!likedClips.isLiked(this.currentClip));

            this.clipStore.updateClip(this.currentClip);
            this.clipStore.save();

            if (this.currentClip.isLiked()) {
                likedClips.addLike(this.currentClip.getId());
            } else {
                likedClips.removeLike(this.currentClip.getId());
            }

            likedClips.sync(app.getUser().getToken(), ApiClient.getInstance(this.getApplicationContext()));

            // The notification is rebuilt so that the like buttons match the new state. The play
            // or pause buttons follow the current playback state.
            this.showNotification(this.playbackState == PlayerState.STATE_PLAYING);

            liked = this.currentClip.isLiked();
        }

        // Returns the new liked state, or false when there is no clip or no user.
        return liked;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.d(TAG, "Audio focus change.  focusChange = " + focusChange);

        // Loss and transient loss are handled alike by pausing and remembering the pause. Ducking
        // only lowers the volume to 0.3. Gain restores full volume and resumes only playback that
        // a focus loss paused.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // We have gained focus:
                this.audioFocus = AudioFocusState.Focused;

                // Restart playback after focus loss due to transient change 
                if (!this.isPlaying() && this.pausedByFocusLoss) {
                    this.pausedByFocusLoss = false;

                    // Resume playback
                    this.resume();
                }

                if (this.mediaPlayer != null) {
                    // set the volume to full volume.
                    this.mediaPlayer.setVolume(1.0f, 1.0f);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // We have lost focus. Pause playback.
                this.audioFocus = AudioFocusState.NoFocusCanDuck;

                if (this.isPlaying()) {
                    // Mark that we were playing
                    this.pausedByFocusLoss = true;
                    this.pause(false);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                this.audioFocus = AudioFocusState.NoFocusCanDuck;
                if (this.mediaPlayer != null) {
                    // Lower the volume to 30%.
                    this.mediaPlayer.setVolume(0.3f, 0.3f);
                }
                break;
        }

    }

    /**
     * Every state change is broadcast, and through broadcastState the notification is shown or
     * cancelled to match.
     */
    private synchronized void setState(PlayerState state) {
        this.playbackState = state;
        this.broadcastState();
    }

    final synchronized void updateProgressNotification() {
        final UmanoApplication app = (UmanoApplication) getApplication();

        // Progress is broadcast on every call while playing and not seeking. The notification
        // refresh is throttled: it happens when the position is at most 1000 or has moved at least
        // 10000 past lastProgressUpdate. With a last mark of 12000, 21000 does not refresh and
        // 22000 does.
        if (!this.seeking && isPlaying()) {
            this.broadcastProgress();

            if (app != null && app.getConfig() != null && this.currentClip != null && this.notification != null && this.notificationManager != null) {

                int position = getPosition();
                int duration = getDuration();

                if (position <= 1000 || (position - this.lastProgressUpdate) >= 10000) {
                    this.lastProgressUpdate = position;

                    // Update the progress bar
                    if (isApi16OrLater() && this.expandedView != null) {
                        this.expandedView.setProgressBar(R.id.progressBar, duration, position, false);
                    }

                    if (isApi11OrLater() && this.normalView != null) {
                        this.normalView.setProgressBar(R.id.progressBar, duration, position, false);
                    }

                    try {
                        this.notificationManager.notify(NOTIFY_ID, this.notification);
                    } catch (RuntimeException e) { /* NOPMD */ }
                }
            }
        }
    }

    /**
     * The intent carries the state name. The notification appears only while no client is bound:
     * with playing controls for buffering and playing, and with paused controls on API 11 and
     * later. Idle and error always cancel it.
     */
    final synchronized void broadcastState() {
        Intent intent = new Intent("com.sothree.umano.streaming.BROADCAST");
        intent.putExtra("com.sothree.umano.streaming.SERVICE_STATE", this.playbackState.toString());

        switch (this.playbackState) {
            case STATE_IDLE:
                this.cancelNotification();
                break;
            case STATE_BUFFERING:
                if (!this.bound) {
                    this.showNotification(true);
                } else {
                    this.cancelNotification();
                }
                break;
            case STATE_PLAYING:
                if (!this.bound) {
                    this.showNotification(true);
                } else {
                    this.cancelNotification();
                }
                break;
            case STATE_PAUSED:
                if (!this.bound) {
                    // Below API 11 a paused, unbound service leaves whatever notification already
                    // exists.
                    if (isApi11OrLater()) {
                        this.showNotification(false);
                    }
                } else {
                    this.cancelNotification();
                }
                break;
            case STATE_ERROR:
                this.cancelNotification();
                break;
        }

        android.support.v4.a.n.a(this.getApplicationContext()).a(intent);
    }

    /**
     * Sends scaled duration and progress. The LISTENED extra is added only on the single update
     * where markListened records the clip, so receivers see it once per clip.
     */
    private synchronized void broadcastProgress() {
        if (this.currentClip != null) {
            int position = getPosition();
            int duration = getDuration();

            Intent intent = new Intent("com.sothree.umano.streaming.BROADCAST");
            intent.putExtra("com.sothree.umano.streaming.DURATION", duration);
            intent.putExtra("com.sothree.umano.streaming.PROGRESS", position);
            if (this.markListened()) {
                intent.putExtra("com.sothree.umano.streaming.LISTENED", true);
            }

            android.support.v4.a.n.a(this.getApplicationContext()).a(intent);
        }
    }

    /**
     * Sent at the end of stop in addition to the IDLE state broadcast, so receivers can tell an
     * explicit stop apart.
     */
    private synchronized void broadcastStopped() {
        Intent intent = new Intent("com.sothree.umano.streaming.BROADCAST");
        intent.putExtra("com.sothree.umano.streaming.STOPPED", true);

        android.support.v4.a.n.a(this.getApplicationContext()).a(intent);
    }

    private PendingIntent buildMediaButtonIntent(int keyCode) {
        Intent mediaButtonIntent = new Intent("com.sothree.umano.remote.MUSIC_INTENT");
        mediaButtonIntent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        // The key code doubles as the request code. PendingIntents that differ only in extras
        // would otherwise match one another, and with flags 0 the first one would be returned,
        // carrying its original key event.
        return PendingIntent.getBroadcast(this.getApplicationContext(), keyCode, mediaButtonIntent, 0);
    }

    /**
     * Builds a new Notification on every call. The thumbnail URL is the config image base plus the
     * thumbnail path, falling back to the clip image URL when there is no path or no config. Image
     * failures leave icon null. The notification is posted and then made the foreground
     * notification, and a RuntimeException from either call is logged.
     */
    @SuppressLint("NewApi")
    private void showNotification(boolean playing) {
        if (this.currentClip != null) {
            final UmanoApplication app = (UmanoApplication) getApplication();

            this.notification = new Notification(R.drawable.ic_notif,
                    this.currentClip.getTitle(), System.currentTimeMillis());

            Bitmap icon = null;
            try {
                String thumbImagePath = this.currentClip.getThumbnailPath();
                String thumbImageUrl = thumbImagePath == null || app.getConfig() == null ? this.currentClip.getImageUrl() : app.getConfig().getImageBaseUrl() + thumbImagePath;

                icon = this.imageCache.getBitmap(thumbImageUrl);
            } catch (Exception e) {
                // Failed to load. NOPMD
            }

            this.normalView = this.buildRemoteViews(
                    NotificationLayout.NOTIFICATION_NORMAL,
                    icon,
                    playing,
                    this.currentClip.getTitle(),
                    this.currentClip.getSource());

            this.notification.contentView = this.normalView;


            if (isApi16OrLater()) {

                Bitmap largeIcon = null;
                try {
                    largeIcon = this.imageCache.getBitmap(this.currentClip.getImageUrl());
                } catch (Exception e) {
                    // Failed to load. NOPMD
                }

                // When the full image is not cached, the expanded view falls back to the
                // thumbnail. The thumbnail may also be null.
                if (largeIcon == null) {
                    largeIcon = icon;
                }

                this.expandedView = this.buildRemoteViews(
                        NotificationLayout.NOTIFICATION_EXPANDED,
                        largeIcon,
                        playing,
                        this.currentClip.getTitle(),
                        this.currentClip.getSource());

                this.notification.bigContentView = this.expandedView;
            }

            // The PendingIntent to launch our activity if the user selects this notification
            Intent launchIntent = new Intent(this, HomeActivity.class);

            launchIntent.setAction(Intent.ACTION_MAIN);
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // FLAG_UPDATE_CURRENT reuses one PendingIntent across rebuilds and refreshes its
            // extras.
            PendingIntent contentIntent = PendingIntent.getActivity(this.getApplicationContext(), 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            this.notification.contentIntent = contentIntent;

            // Ongoing foreground notification that alerts only once
            this.notification.flags |= Notification.FLAG_FOREGROUND_SERVICE | Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_ONGOING_EVENT;

            try {
                this.notificationManager.notify(NOTIFY_ID, this.notification);
                this.startForeground(NOTIFY_ID, this.notification);
            } catch (RuntimeException e) {
                Log.e(TAG, "error", e);
            }
        }
    }

    private boolean isApi16OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    private boolean isApi11OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    @SuppressLint("InlinedApi")
    private RemoteViews buildRemoteViews(NotificationLayout layout, Bitmap icon, boolean playing, String title, String source) {
        RemoteViews remoteViews = null;

        boolean isCustomLayout = true;

        if (layout.equals(NotificationLayout.NOTIFICATION_EXPANDED)) {
            remoteViews = new RemoteViews(this.getApplicationContext().getPackageName(), R.layout.notification_expanded);
        } else if (layout.equals(NotificationLayout.NOTIFICATION_NORMAL)) {
            // The normal layout has no controls before API 11
            if (!isApi11OrLater()) {
                isCustomLayout = false;
            }
            remoteViews = new RemoteViews(this.getApplicationContext().getPackageName(), R.layout.notification_normal);
        }

        if (icon != null) {
            remoteViews.setImageViewBitmap(R.id.icon, icon);
        }

        remoteViews.setTextViewText(R.id.title, this.currentClip.getTitle());
        remoteViews.setTextViewText(R.id.source, this.currentClip.getSource() + " • Umano");

        if (isCustomLayout) {

            remoteViews.setOnClickPendingIntent(R.id.close_button, buildMediaButtonIntent(KeyEvent.KEYCODE_MEDIA_STOP));

            remoteViews.setViewVisibility(R.id.notif_play, playing ? View.INVISIBLE : View.VISIBLE);
            remoteViews.setViewVisibility(R.id.notif_pause, playing ? View.VISIBLE : View.INVISIBLE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                remoteViews.setOnClickPendingIntent(R.id.notif_play, buildMediaButtonIntent(KeyEvent.KEYCODE_MEDIA_PLAY));
                remoteViews.setOnClickPendingIntent(R.id.notif_pause, buildMediaButtonIntent(KeyEvent.KEYCODE_MEDIA_PAUSE));
            }

            // hasNext checks only the immediate next slot, so the next button can show even when
            // playNext would skip clips.
            remoteViews.setViewVisibility(R.id.notif_next, this.hasNext() ? View.VISIBLE : View.GONE);
            remoteViews.setViewVisibility(R.id.notif_next_disabled, this.hasNext() ? View.GONE : View.VISIBLE);

            if (this.hasNext()) {
                remoteViews.setOnClickPendingIntent(R.id.notif_next, this.hasNext() ? buildMediaButtonIntent(KeyEvent.KEYCODE_MEDIA_NEXT) : null);
            }

            final UmanoApplication app = (UmanoApplication) getApplication();
            final LikedClips likedClips = this.clipStore.getLikedClips();

            if (app.getUser() != null && !app.getUser().isGuest()) {
                remoteViews.setViewVisibility(R.id.notif_like_disabled, View.GONE);
                remoteViews.setViewVisibility(R.id.notif_like_on, likedClips.isLiked(this.currentClip) ? View.VISIBLE : View.GONE);
                remoteViews.setViewVisibility(R.id.notif_like, likedClips.isLiked(this.currentClip) ? View.GONE : View.VISIBLE);

                // The like buttons are sent as a media record key event
                remoteViews.setOnClickPendingIntent(R.id.notif_like_on, buildMediaButtonIntent(130));
                // Both like states send the same key event, so a single handler toggles the like.
                remoteViews.setOnClickPendingIntent(R.id.notif_like, buildMediaButtonIntent(130));
            } else {
                remoteViews.setViewVisibility(R.id.notif_like_disabled, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.notif_like_on, View.GONE);
                remoteViews.setViewVisibility(R.id.notif_like, View.GONE);
            }

            int progress = this.getPosition();

            // Update the progress bar
            remoteViews.setProgressBar(R.id.progressBar, this.getDuration(), progress, false);
        }

        return remoteViews;
    }

    /**
     * Cancels the notification from being displayed in Android - but still
     * continue to play audio in the background
     */
    private void cancelNotification() {
        // Does nothing when no notification is held. Setting the field to null stops pause and
        // updateProgressNotification from re-posting a cancelled notification.
        if (this.notification != null) {
            NotificationManager mNotificationManager =
                    (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel(NOTIFY_ID);

            // Leaves the foreground state without stopping playback.
            this.stopForeground(true);
            this.notification = null;
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            switch (what) {
                case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                    // Enters buffering only from playing. Buffering ends by returning to playing
                    // only if the player is actually running, which a pause in between would
                    // prevent.
                    if (this.playbackState == PlayerState.STATE_PLAYING) {
                        this.setState(PlayerState.STATE_BUFFERING);
                    }
                    break;
                case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                    if (this.playbackState == PlayerState.STATE_BUFFERING && this.mediaPlayer.isPlaying()) {
                        this.setState(PlayerState.STATE_PLAYING);
                    }
                    break;
            }
        }

        Log.d(TAG, "onInfo(" + what + ", " + extra + ")");

        // Returning true marks the info event as handled.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Clears the saved restart position after onPrepared's seek lands, so a later prepare
        // starts from the beginning unless changeSpeed sets it again.
        this.seeking = false;
        this.resumePosition = 0;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // When the app's task is removed, only the notification is cancelled. Playback is left as
        // it is.
        this.cancelNotification();
    }
}
