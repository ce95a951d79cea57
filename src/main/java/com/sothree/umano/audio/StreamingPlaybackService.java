/*
 * Streams queued clips through one reused MediaPlayer and plays a short jingle from a SoundPool
 * before a clip that starts from the beginning. A request flows from playFromQueue, which waits
 * for the queue if needed, to playClipAtPosition, which picks the clip and a start offset.
 * prepareClip then resolves a local path or remote URL, resets the player and prepares it
 * asynchronously, retrying up to five attempts. onPrepared decides whether to stay paused, seek,
 * play directly or play the jingle first. Control calls, MediaPlayer callbacks and handler tasks
 * share the same fields, so most methods synchronize on the service, and state changes made
 * through setState are broadcast to listeners.
 */
package com.sothree.umano.audio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.sothree.umano.AppEnvironment;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.data.Clip;
import com.sothree.umano.data.ClipDownloader;
import com.sothree.umano.data.ClipNavigation;
import com.sothree.umano.data.PlaylistType;

import java.io.IOException;

/**
 * A service that handles media playback.
 */
public class StreamingPlaybackService extends BasePlaybackService implements AudioManager.OnAudioFocusChangeListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener {

	/**
	 * Set true in onStartCommand and false in onDestroy; shouldShowNotification returns it, so the
	 * notification is shown only between those two calls.
	 */
	public static boolean running = false;

	/**
	 * Resource id of the jingle now loaded into identSoundPool; 0 means nothing is loaded, so the
	 * first jingle always loads and nothing is unloaded first.
	 */
	private int loadedJingleId;
	/**
	 * Sound id returned by SoundPool.load(); playJingle plays it and a later jingle change unloads
	 * it.
	 */
	private int jingleSoundId;
	private MediaPlayer mediaPlayer;
	private ClipDownloader streamUrlResolver;
	private WifiManager.WifiLock wifiLock;

	private Clip currentClip;
	private PlaybackSpeed currentSpeed;
	private final IntentFilter noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
	/**
	 * Internal playback state; getPlayerState maps it to the public PlayerState. Some paths assign
	 * it directly and so skip the broadcast that setState sends.
	 */
	MediaPlayerState state = MediaPlayerState.STATE_IDLE;

	/**
	 * Offset in milliseconds to apply once the player is prepared; onPrepared seeks only when it
	 * is greater than 0, and onSeekComplete clears it.
	 */
	private long seekPosition = 0;
	private SoundLoadListener jingleLoadListener;
	private SoundPool identSoundPool;
    private JingleEndTask playClipRunnable;
    private NoisyAudioReceiver noisyReceiver;
	/**
	 * Counter shared by the prepareClip loop, onPrepareFailed and onError; reaching 5 ends the
	 * retries.
	 */
	private int prepareAttempts;
	/**
	 * True while the jingle sound runs; isPlaying reports true in that time even though the
	 * MediaPlayer itself is not started.
	 */
	boolean jinglePlaying;
	/**
	 * Set when pauseJingle pauses a running jingle, so resume() restarts the jingle instead of
	 * starting the MediaPlayer.
	 */
	private boolean wasAutoPaused;
	/**
	 * Records a pause request that arrives while the player is still preparing; onPrepared reads
	 * and clears it.
	 */
	private boolean pauseWhenPrepared;

    static final String logTag = StreamingPlaybackService.class.getName();

    @Override
    public void onCreate() {
        super.onCreate();
        UmanoApplication app = ((UmanoApplication)getApplication());

        // A single MediaPlayer serves every clip; resetPlayer returns it to the idle state before
        // each new data source.
        mediaPlayer = new MediaPlayer();
        streamUrlResolver = ClipDownloader.getInstance(app);

        // The Wi-Fi lock is held while streaming: prepareClip and resume acquire it, and pause,
        // resetPlayer and onDestroy release it.
        wifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");

        // Pool limited to one stream at a time, enough for the single jingle.
        identSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        loadedJingleId = 0;

        currentSpeed = app.getPlaybackSpeed();
        jingleLoadListener = new SoundLoadListener(this);

        // Announces the initial IDLE state as soon as the service exists.
        broadcastPlayerState();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        running = true;
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
	public void onDestroy() {
		// Playback is stopped first, while the player and sound pool still exist, and only then
		// are they released.
		stopClip();

        if(identSoundPool != null) {
            identSoundPool.release();
        }

		if (wifiLock.isHeld())
			wifiLock.release();

		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}

        if (playClipRunnable != null) {
            playClipRunnable.cancel();
            playClipRunnable = null;
        }

        if(serviceHandler != null) {
            // Drops pending jingle-end tasks so none of them runs against the released player.
            serviceHandler.removeCallbacksAndMessages(null);
        }

        noisyReceiver = null;
        jingleLoadListener = null;

        if (playClipRunnable != null) {
            playClipRunnable.cancel();
            playClipRunnable = null;
        }

        running = false;
        super.onDestroy();

	}

    @Override
    protected boolean shouldShowNotification() {
        return running;
    }

    @Override
    protected PlayerState getPlayerState() {
        PlayerState result = null;

        switch (state) {
            case STATE_IDLE:
                result = PlayerState.IDLE;
                break;
            case STATE_BUFFERING:
                result = PlayerState.BUFFERING;
                break;
            case STATE_PLAYING:
                result = PlayerState.PLAYING;
                break;
            case STATE_PAUSED:
                result = PlayerState.PAUSED;
                break;
            case STATE_ERROR:
                result = PlayerState.ERROR;
                break;
        }

        return result;
    }

    @Override
    protected synchronized long getPosition() {
        // Because && binds tighter than ||, this reads as (clip present and paused) or playing, so
        // in PLAYING the player is queried whatever currentClip holds.
        return currentClip != null && state == MediaPlayerState.STATE_PAUSED
                || state == MediaPlayerState.STATE_PLAYING ?
                mediaPlayer.getCurrentPosition() :
                0;
    }

    @Override
    protected synchronized long getDuration() {
        // Before preparation the MediaPlayer has no duration, so the clip's stored duration is
        // reported in the IDLE, BUFFERING and ERROR states.
        if(currentClip == null) {
            return 0;
        } else if(state == MediaPlayerState.STATE_PAUSED || state == MediaPlayerState.STATE_PLAYING) {
            return mediaPlayer.getDuration();
        } else {
            return currentClip.getDurationMillis();
        }
    }

    @Override
    protected synchronized boolean isPlaying() {
        // A running jingle counts as playing, which keeps the UI in the playing state during the
        // jingle's delay before the clip starts.
        return (state == MediaPlayerState.STATE_PLAYING && mediaPlayer.isPlaying()) || jinglePlaying;
    }

    @Override
    protected synchronized boolean isPaused() {
        return state == MediaPlayerState.STATE_PAUSED && !mediaPlayer.isPlaying() && !jinglePlaying;
    }

    @Override
    protected synchronized void playFromQueue(final int position, final ClipNavigation callback) {

        // pauseJingle sets wasAutoPaused when it stops a running jingle; clearing it right after
        // makes the next resume() start the MediaPlayer, not the old jingle.
        pauseJingle();
        wasAutoPaused = false;
        pauseWhenPrepared = false;

        if(dataManager.getQueue() == null) {
            // play once the queue data is available
            dataManager.loadQueue(new QueuedStartCallback(this, position, callback));
        } else {
            playClipAtPosition(position, callback);
        }
    }

    /**
     * Called directly when the queue is loaded, otherwise once loading finishes through
     * QueuedStartCallback.
     */
    final synchronized void playClipAtPosition(int position, ClipNavigation callback) {
        UmanoApplication app = ((UmanoApplication) getApplication());

        Clip clip = dataManager.getClipAt(PlaylistType.QUEUE.toString(), position);
        // No clip at this position: listeners are told there is nothing to play with this
        // navigation, and the service shuts down.
        if (clip == null) {
            Log.i(logTag, "Couldn't find clip in queuePosition: " + position + " in Queue. Stopping StreamingService.");
            dataManager.notifyPlaybackChanged(callback);
            killService();
        } else {
            if(AppEnvironment.isDevModeEnabled()) {
                Log.d(logTag, "Playing clip: " + clip.getTitle());
            }
            currentClip = clip;
            // When the controller is advancing to the next clip, playback starts at 0. Otherwise
            // it continues from the clip's saved progress.
            seekPosition = playbackController.isAdvancing() ? 0 : currentClip.getLastProgress();
            // Starts a fresh preparation from attempt 0.
            prepareCurrentClip();
        }
    }

    /**
     * Starts playing the current track.
     */
    @SuppressLint("InlinedApi")
    @Override
    protected synchronized void resume() {

        if(AppEnvironment.isDevModeEnabled()) {
            Log.d(logTag, "play()");
        }

        pauseWhenPrepared = false;

        if (state != MediaPlayerState.STATE_PAUSED || !hasAudioFocus())
        /*
         * Only begin playback when the MediaPlayer is paused, and we have the focus we can
		 * play.
		 */
            return;

        if (!wifiLock.isHeld())
            wifiLock.acquire();

        // A jingle stopped by pause() is resumed first; its end task later starts the clip, so the
        // MediaPlayer is not started here.
        if (wasAutoPaused) {
            resumeJingle();
        } else {

            mediaPlayer.start();
        }

        setState(MediaPlayerState.STATE_PLAYING);
    }

    @Override
    protected synchronized void playCurrent() {
        if(AppEnvironment.isDevModeEnabled()) {
            Log.d(logTag, "playCurrent()");
        }

        UmanoApplication app = ((UmanoApplication) getApplication());
        // Restarts from the application's current queue position with no navigation callback.
        startPlayback(app.getCurrentQueuePosition(), null);
    }
    private synchronized void playClipWithJingle() {

        if(AppEnvironment.isDevModeEnabled()) {
            Log.d(logTag, "playClipWithJingle()");
        }

        // Runs only from PAUSED, the state onPrepared sets. Moving to PLAYING at once makes the UI
        // show playback while the jingle plays and the clip waits.
        if (state == MediaPlayerState.STATE_PAUSED) {
            setState(MediaPlayerState.STATE_PLAYING);

            UmanoApplication app = ((UmanoApplication) getApplication());
            // Cancels any earlier end task so that only one pending task can start the clip.
            if (playClipRunnable != null) {
                playClipRunnable.cancel();
            }

            playClipRunnable = new JingleEndTask(this);

            // The jingle is reloaded only when the resource id changes. An already loaded sound is
            // played at once through playJingle().
            if (loadedJingleId != app.getJingleResId()) {
                if(AppEnvironment.isDevModeEnabled()) {
                    Log.d(logTag, "Load new jingle.");
                }

                if (loadedJingleId != 0) {
                    // The pool holds one jingle at a time, so the old sound is unloaded before
                    // another is loaded.
                    identSoundPool.unload(jingleSoundId);
                }

                loadedJingleId = app.getJingleResId();
                jingleSoundId = identSoundPool.load(getApplicationContext(), app.getJingleResId(), 1);
                // When the resource id changed, playback waits for the load-complete listener
                // instead of calling playJingle here.
                identSoundPool.setOnLoadCompleteListener(jingleLoadListener);

            } else {
                playJingle();
            }
        }
    }

    /**
     * The guard covers the time after onDestroy, which clears playClipRunnable, so a late load
     * callback does nothing.
     */
    protected void playJingle() {
        if(AppEnvironment.isDevModeEnabled()) {
            Log.d(logTag, "Play loaded jingle.");
        }

        if (identSoundPool != null && playClipRunnable != null && serviceHandler != null) {
            // Arguments are left and right volume 1, priority 1, loop 0 (play once) and rate 1.
            identSoundPool.play(jingleSoundId, 1, 1, 1, 0, 1);
            jinglePlaying = true;

            // The clip starts through playClipRunnable 2000 ms later, giving the jingle two
            // seconds on its own.
            serviceHandler.postDelayed(playClipRunnable, 2000); // postpone
            // playback for jingle to play
            // nicely
        } else if(AppEnvironment.isDevModeEnabled()) {
            Log.d(logTag, "Failed to play jingle as mIdentSoundPool / mPlayClipRunnable / mServiceHandler is null");
        }
    }

    protected void endJingle() {
        // If the jingle was paused meanwhile, jinglePlaying is false and the pending end task
        // starts nothing. State is set back to PAUSED without a broadcast because resume() acts
        // only from PAUSED.
        if (jinglePlaying) {
            jinglePlaying = false;
            state = MediaPlayerState.STATE_PAUSED;
            resumeClip();
        }
    }

    /**
     * Pauses playback (call play() to resume)
     */
    @SuppressLint("InlinedApi")
    @Override
    protected synchronized void pause() {

        if(AppEnvironment.isDevModeEnabled()) {
            Log.d(logTag, "pause()");
        }

        if (state == MediaPlayerState.STATE_BUFFERING && !mediaPlayer.isPlaying()) {
            // Still preparing, so onPrepared() leaves the clip paused.
            pauseWhenPrepared = true;
        } else if (state == MediaPlayerState.STATE_PLAYING || state == MediaPlayerState.STATE_BUFFERING) {

            // The lock is dropped while paused; resume() takes it again.
            if (wifiLock.isHeld())
                wifiLock.release();

            // Only one of the two is running at a time, so only that one is paused.
            if (jinglePlaying) {
                pauseJingle();
            } else {
                mediaPlayer.pause();
            }

            setState(MediaPlayerState.STATE_PAUSED);
        }
    }


    /**
     * Pause if the jingle is playing right now.
     */
    private synchronized void pauseJingle() {
        // wasAutoPaused records this so resume() can restart the jingle.
        if (jinglePlaying) {
            // autoPause pauses every active stream in the pool, which here is only the jingle.
            identSoundPool.autoPause();
            jinglePlaying = false;

            wasAutoPaused = true;
        }
    }

    private synchronized void resumeJingle() {
        identSoundPool.autoResume();
        jinglePlaying = true;

        wasAutoPaused = false;
        // A new end task is posted with the full 2000 ms, however much of the jingle was left when
        // it was paused.
        serviceHandler.postDelayed(new ResumedJingleEndTask(this), 2000);
    }

    @SuppressLint("InlinedApi")
    @Override
    protected synchronized void stop() {

        if(AppEnvironment.isDevModeEnabled()) {
            Log.d(logTag, "stop()");
        }

        // Resets the player, unregisters the noisy receiver and drops the Wi-Fi lock before
        // reporting IDLE and announcing the stop.
        resetPlayer();
        setState(MediaPlayerState.STATE_IDLE);
        broadcastStopped();
    }

    @Override
    protected void release() {

        if(AppEnvironment.isDevModeEnabled()) {
            Log.d(logTag, "stopAndKillService()");
        }

        stopClip();
        // Removes the foreground notification before the service stops itself.
        stopForeground(true);
        stopSelf();
    }

    /**
     * Instructs the mediaplayer to seek to the given Position
     *
     * @param msec
     */
    @Override
    protected synchronized void seekTo(long msec) {

        // No seek is possible in IDLE or ERROR, where the player has no prepared source.
        if (currentClip == null || state == MediaPlayerState.STATE_IDLE
                || state == MediaPlayerState.STATE_ERROR)
            return;

        // MediaPlayer.seekTo takes an int; for example, a 90-minute position of 5400000 ms fits
        // easily.
        int iMsec = (int) msec;

        if(AppEnvironment.isDevModeEnabled()) {
            Log.d(logTag, "Seeking to: " + iMsec + ", of media length: " + mediaPlayer.getDuration());
        }

        mediaPlayer.seekTo(iMsec);
    }

    /**
     * Sets the current playback speed
     *
     * @param newSpeed
     */
    @Override
    protected synchronized void setSpeed(PlaybackSpeed newSpeed) {

        UmanoApplication app = ((UmanoApplication)getApplication());

        // Both speeds are turned into multipliers so the position can be rescaled for the stream
        // recorded at the new speed.
        float oldSpeedMultiplier = (float) app.getSpeedMultiplier(currentSpeed);
        float newSpeedMultiplier = (float) app.getSpeedMultiplier(newSpeed);

        // Will go back 3 seconds
        float position = mediaPlayer.getCurrentPosition() - 3000;

        float currentSeekFactor = oldSpeedMultiplier / newSpeedMultiplier;
        // If the multipliers were 1.0 and 2.0, a position of 63000 ms becomes 60000 after the step
        // back and then 30000. Near the start, for example at 2000 ms, the result is -1000, and
        // onPrepared then treats it as no seek and plays from the beginning with the jingle.
        seekPosition = (int) (position * currentSeekFactor);

        if (AppEnvironment.isDevModeEnabled()) {
            Log.d(logTag,
                    "changeSpeed(speed) - mCurrentSpeed: " + currentSpeed
                            + ", new speed: " + newSpeed
                            + ", SeekToPosition: " + seekPosition);
        }

        // prepareClip picks the stream from the application's current speed setting, not from
        // newSpeed.
        prepareCurrentClip();
    }

    @Override
    protected void onFocusResumed() {
        if (mediaPlayer != null) {
            // Resume playback
            mediaPlayer.setVolume(1.0f, 1.0f);
        }

        // Volume is restored in case it was lowered by onFocusLostCanDuck, and the clip paused by
        // onFocusLostTransient continues.
        resumeClip();
    }

    @Override
    protected void onFocusGained() {
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(1.0f, 1.0f);
        }
    }

    @Override
    protected void onFocusLost() {
        // Lasting focus loss while playing announces the pause and ends the service; when nothing
        // is playing it is ignored.
        if (isPlaying()) {
            broadcastPausedAudioNoisy();
            killService();
        }
    }

    @Override
    protected void onFocusLostTransient() {
        broadcastPausedAudioNoisy();
        pause();
    }

    @Override
    protected void onFocusLostCanDuck() {
        if (mediaPlayer != null) {
            // Ducks to 30 percent volume; onFocusGained or onFocusResumed set it back to full.
            mediaPlayer.setVolume(0.3f, 0.3f);
        }
    }

    /**
     * Prepares the current clip
     */
    private boolean prepareCurrentClip() {
        return prepareClip(0);
    }

    /**
     * Starts the mediaplayer with the currentClip
     *
     * @return false if there was no valid clip or preparing failed
     */
    private synchronized boolean prepareClip(int attempt) {

        // A clip with no normal-speed URL is rejected before any attempt is counted.
        if (currentClip == null || currentClip.getDownloadUrl(PlaybackSpeed.NORMAL) == null) {
            Log.e(logTag, "The article or url was null, cannot play.");
            return false;
        }

        UmanoApplication app = ((UmanoApplication) getApplication());
        // Starting from the given attempt lets retries made by onError continue the same count
        // instead of starting over.
        prepareAttempts = attempt;

        // Each pass resets and prepares again. Success returns true as soon as prepareAsync has
        // started; an exception goes to onPrepareFailed, which raises the counter until the loop
        // ends at 5.
        while (prepareAttempts < 5) {

            Log.d(logTag, "Attempt number " + (prepareAttempts + 1) + " to prepare MediaPlayer");

            try {
                resetPlayer();

                if (!wifiLock.isHeld()) {
                    wifiLock.acquire();
                }

                currentSpeed = app.getPlaybackSpeed();

                String url = streamUrlResolver.getDownloadPath(currentClip, currentSpeed);

                // A null path means the clip is not stored locally. Offline, the counter is forced
                // to 5, so onError raises it to 6, sets ERROR and kills the service; break then
                // returns false.
                if (url == null) {
                    if (!app.isOnline()) {
                        prepareAttempts = 5;
                        onError(mediaPlayer, 0, 0);
                        break;
                    }

                    // Online, the clip's remote URL for the current speed is streamed instead.
                    url = currentClip.getDownloadUrl(currentSpeed);
                }

                Log.i(logTag, "Initializing MediaPlayer: " + url);
                prepareStream(url);

                return true;
            } catch (Exception exception) {
                Log.e(logTag, "startMediaPlayer(): Exception: " + exception);
                onPrepareFailed();
            }
        }
        return false;

    }

    private synchronized void onPrepareFailed() {
        prepareAttempts++;

        // The fifth failure reports the error and shuts the service down; the loop in prepareClip
        // then exits on its own condition.
        if (prepareAttempts >= 5) {
            setState(MediaPlayerState.STATE_ERROR);
            broadcastPlayerState();
            killService();
        }
    }

    private void resetPlayer() {

        if (mediaPlayer != null)
            try {
                // reset() returns the player to idle so a new data source can be set; an
                // IllegalStateException is logged and ignored.
                mediaPlayer.reset();
            } catch (IllegalStateException e) {
                Log.e(logTag, "There was an error trying to reset MediaPlayer: " + e);
            }

        // unregister BroadcastReceiver
        try {
            if (noisyReceiver != null) {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered; that case is swallowed below.
                unregisterReceiver(noisyReceiver);
                noisyReceiver = null;
            }
        } catch (IllegalArgumentException e) {
        }

        // remove wifi lock
        if (wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    /**
     * Prepare music stream
     */
    @SuppressLint("NewApi")
    private void prepareStream(String streamUrl) throws IOException {

        // Mediaplayer streaming
        synchronized (this) {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // A partial wake lock keeps the CPU running during playback with the screen off.
            mediaPlayer.setWakeMode(getApplicationContext(),
                    PowerManager.PARTIAL_WAKE_LOCK);

            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnInfoListener(this);
            mediaPlayer.setOnBufferingUpdateListener(new BufferingListener(this));
            mediaPlayer.setOnSeekCompleteListener(this);

            mediaPlayer.setDataSource(this, Uri.parse(streamUrl));
            // BUFFERING is set before prepareAsync, so a pause() that arrives while preparing sets
            // pauseWhenPrepared instead of pausing the player.
            setState(MediaPlayerState.STATE_BUFFERING);
            Log.d(logTag, "MediaPlayer preparing asynchronously");
            // Returns at once; onPrepared or onError follows on a callback.
            mediaPlayer.prepareAsync();

            // enable the noise abrupt receiver
            noisyReceiver = new NoisyAudioReceiver(this);
            // A receiver is registered for each preparation and resetPlayer unregisters it, so at
            // most one is registered at a time.
            registerReceiver(noisyReceiver, noisyFilter);
        }
    }

    /**
     * Called when MediaPlayer is ready
     */
    @Override
    public void onPrepared(MediaPlayer player) {
        synchronized (this) {

            if(AppEnvironment.isDevModeEnabled()) {
                Log.d(logTag, "Prepared about to play");
            }

            // The prepared player is not started yet; PAUSED is what resume(), seekTo and
            // playClipWithJingle expect.
            state = MediaPlayerState.STATE_PAUSED;

            // A pending pause keeps the clip paused but still moves it to the saved offset.
            if (pauseWhenPrepared) {
                pauseWhenPrepared = false;
                if (wifiLock.isHeld())
                    wifiLock.release();
                setState(MediaPlayerState.STATE_PAUSED);
                if (seekPosition > 0) {
                    seekTo(seekPosition);
                }
            } else if (seekPosition > 0) {
                resumeClip();
                seekTo(seekPosition);
            } else {
                // A clip marked as a jingle plays directly; any other clip starting at 0 gets the
                // jingle first.
                if (currentClip.isJingle()) {
                    resumeClip();
                } else {
                    // play the jingle before the clip
                    playClipWithJingle();
                }
            }

            broadcastProgress();
        }
    }

    /**
     * Called when media clip has finished playing
     */
    @Override
    public void onCompletion(MediaPlayer player) {
        // Only announces completion; state and the player are left as they are.
        broadcastClipCompleted();
    }

    /** Called when there's an error playing media. */
    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {

        // Uses the same counter as prepareClip, so MediaPlayer errors and prepare exceptions share
        // the five-attempt limit.
        prepareAttempts++;

        if (prepareAttempts < 5) {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.e(logTag, "Attempt number " + (prepareAttempts + 1) + " to prepare MediaPlayer.");
                Log.e(logTag, "What: " + what + " " + extra);
            }
            // Retries from the raised count; the call resets the player and prepares again.
            prepareClip(prepareAttempts);

        } else {
            setState(MediaPlayerState.STATE_ERROR);
            killService();
        }
        // Returning true tells MediaPlayer the error was handled, so it does not also call
        // onCompletion.
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {

            switch (what) {

                case MediaPlayer.MEDIA_INFO_BUFFERING_START:

                    if (AppEnvironment.isDevModeEnabled()) {
                        Log.d(logTag, "onInfo() - MEDIA_INFO_BUFFERING_START");
                    }

                    // A stall in playback is shown as BUFFERING; BUFFERING_START in any other
                    // state is ignored.
                    if (state == MediaPlayerState.STATE_PLAYING) {
                        setState(MediaPlayerState.STATE_BUFFERING);
                    }

                    break;
                case MediaPlayer.MEDIA_INFO_BUFFERING_END:

                    if (AppEnvironment.isDevModeEnabled()) {
                        Log.d(logTag, "onInfo() - MEDIA_INFO_BUFFERING_END");
                    }

                    // Returns to PLAYING only if the player is really running, so a pause made
                    // during the stall stays in effect.
                    if (state == MediaPlayerState.STATE_BUFFERING && mediaPlayer.isPlaying()) {
                        setState(MediaPlayerState.STATE_PLAYING);
                    }

                    break;

            }

        }
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {

        // Cleared so that a later onPrepared does not seek to the old offset again.
        seekPosition = 0;
        broadcastProgress();
    }

    /**
     * Every transition made through here is broadcast.
     */
    private synchronized void setState(MediaPlayerState state) {
        this.state = state;

        broadcastPlayerState();
    }

    private synchronized void broadcastPlayerState() {

        if(AppEnvironment.isDevModeEnabled()) {
            Log.d(logTag, "broadcastPlayerState(): " + state.toString());
        }

        onPlayerStateChanged(getPlayerState());
    }

    final synchronized void broadcastPausedAudioNoisy() {


        if(AppEnvironment.isDevModeEnabled()) {
            Log.d(logTag, "broadcastPausedAudioNoisy()");
        }

        // Sent through LocalBroadcastManager, so only receivers in this app process get it; the
        // extra flag marks this as a pause caused by noisy audio or focus loss.
        Intent intent = new Intent("com.sothree.umano.audio.BROADCAST");

        intent.putExtra("com.sothree.umano.audio.CLIP_PAUSED_AUDIO_NOISY", true);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

}
