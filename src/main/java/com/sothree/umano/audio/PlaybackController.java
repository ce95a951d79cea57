package com.sothree.umano.audio;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;

import com.sothree.umano.AppEnvironment;
import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.activities.HomeActivity;
import com.sothree.umano.data.Clip;
import com.sothree.umano.data.ClipActionQueue;
import com.sothree.umano.data.ClipDownloader;
import com.sothree.umano.data.ClipNavigation;
import com.sothree.umano.data.DataManager;
import com.sothree.umano.data.NotificationType;
import com.sothree.umano.data.Playlist;
import com.sothree.umano.data.Playlist.PlaylistConfig;
import com.sothree.umano.data.PlaylistType;
import com.sothree.umano.data.SyncUtils;
import com.sothree.umano.util.ListenCounter;
import com.sothree.umano.util.MixpanelTracker;
import com.sothree.umano.util.NotificationHelper;

import java.util.ArrayList;

/**
 * The PlaybackController is a singleton class that is the single point of control for
 * the audio playback lifecycle. This class contains the main logic for how to interpret
 * playback intents, navigate a playback queue, and transition between different playback
 * interfaces (e.g. between a local audio player and a cast audio player).
 */
public class PlaybackController implements VolumeListener {

    private static final String TAG = "PlaybackController";

    /**
     * Reset at each clip start in playQueuePositionWithTransition, then set once a save passes the
     * minimum listen time.
     */
    boolean listenRecorded;
    boolean pastHalfway;
    boolean paused;
    long progress;
    long duration;
    /**
     * Cleared when PLAYING is reported, so it stays true while playNext waits for the next clip to
     * start.
     */
    private boolean advancing;
    /**
     * Set by loadMoreClips. Cleared by pause, stop and cancelAutoPlayLoad.
     */
    boolean autoPlayNewClips;
    
    // Simple lock object to ensure only one thread is close to the queue at a time.
    Object queueLock = new Object();

    final UmanoApplication application;

    final DataManager dataManager;
    PlayerState playbackState;
    private final ArrayList<PlaybackListener> listeners;
    
    // Interface to the cast based playback, if we've got a cast device loaded
    private CastPlaybackManager castManager;

    private final ComponentName streamingComponent;
    private final ComponentName castComponent;
    
    private Intent serviceIntent;
    private final PlaybackEventReceiver broadcastReceiver;
    /**
     * Guarded by queueLock; at most one unfinished task is kept.
     */
    LoadMoreClipsTask loadMoreTask;

    // Single instance of this class since two should NOT exist at any given time.
    static PlaybackController instance;
    
    /**
     * Not synchronized, and later calls ignore their argument once the instance exists.
     */
    public static PlaybackController getInstance(UmanoApplication application) {
        if (instance == null) {
            instance = new PlaybackController(application);
        }
        return instance;
    }

    /**
     * The instance is kept, so a later getInstance returns this same object without registering
     * the receiver again.
     */
    public static void release() {
        if (instance != null) {
            instance.unregisterBroadcastReceiver();
        }
    }

    private PlaybackController(UmanoApplication application) {
        this.application = application;
        this.playbackState = PlayerState.IDLE;
        this.listeners = new ArrayList<>();
        this.castManager = CastPlaybackManager.getInstance(this.application);
        this.castManager.addVolumeListener(this);
        this.dataManager = DataManager.getInstance(application);
        
        // Create the ComponentNames that we'll switch between
        this.streamingComponent = new ComponentName(this.application.getApplicationContext(),
                StreamingPlaybackService.class);
        this.castComponent = new ComponentName(this.application.getApplicationContext(),
                CastPlaybackService.class);
        this.serviceIntent = createServiceIntent();

        // Register for local broadcasts from playback services
        this.broadcastReceiver = new PlaybackEventReceiver(this);
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this.application.getApplicationContext());
        // Only local broadcasts with this action reach the receiver.
        manager.registerReceiver(this.broadcastReceiver, new IntentFilter("com.sothree.umano.audio.BROADCAST"));

        // Both are in milliseconds and stay 0 until playback reports values.
        duration = 0;
        progress = 0;
    }

    private void unregisterBroadcastReceiver() {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this.application.getApplicationContext());
        manager.unregisterReceiver(this.broadcastReceiver);
    }

    /**
     * Chosen by cast connection at the time of the call: cast when connected, streaming otherwise.
     */
    private Intent createServiceIntent() {
        return this.castManager.isConnected()
                ? new Intent(this.application.getApplicationContext(), CastPlaybackService.class)
                : new Intent(this.application.getApplicationContext(), StreamingPlaybackService.class);
    }

    /**
     * Called when the Cast connection changes. Switches between the streaming
     * and the cast playback service when needed.
     */
    @Override
    public void onDisconnected() {
        // Nothing changes when the freshly chosen service matches the current one.
        if (AppEnvironment.isDevModeEnabled())
            Log.d(TAG, "onCastConnectionChanged - Cast Device available: " + this.castManager.isConnected());

        // Remember whether we were playing before switching services
        boolean fallbackToStreaming = PlayerState.PLAYING.equals(this.playbackState);

        // Create the new service intent
        Intent newServiceIntent = createServiceIntent();
        
        // If we're going from the streaming to the cast service - stop the current service and switch.
        if (this.serviceIntent.getComponent().equals(this.streamingComponent)
                && newServiceIntent.getComponent().equals(this.castComponent)) {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.d(TAG, "Switching from StreamingPlaybackService to CastPlaybackService");
            }
            
            // Kill the current service
            stop(true);

            // Set the service intent we want to use in playbackController
            this.serviceIntent = createServiceIntent();
            
            // Play the queue in the new service
            if (fallbackToStreaming) {
                    // Playback restarts in the cast service only if it was playing. The clip's
                    // progress was already saved by the stop above.
                    playQueuePosition(this.application.getCurrentQueuePosition());
            }

            // If we're going to the other direction - stop the current service and switch.
        } else if (this.serviceIntent.getComponent().equals(this.castComponent)
                && newServiceIntent.getComponent().equals(this.streamingComponent)) {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.d(TAG, "Switching from CastPlaybackService to StreamingPlaybackService");
            }

            // Kill the current service
            stop(true);

            // Set the service intent we want to use in playbackController
            this.serviceIntent = createServiceIntent();
            
            // Pause playback
            this.pause();
        }
    }

    @Override
    public void onVolumeChanged(double volume) {

    }

    ////////////////////////////////////////////////////////////
    // Here is the section that manages communication to the /
    // playback listeners that may be registered.            /
    ////////////////////////////////////////////////////////////

    /**
     * Adds an instance of an object implementing {@link PlaybackListener} that should
     * be notified of playback events like state changes, progress changes, etc.
     */
    public void addListener(PlaybackListener listener) {
        // Null is ignored, but duplicates are not: a listener added twice is notified twice, and
        // each remove drops one entry.
        synchronized (this.listeners) {
            if (listener != null) {
                this.listeners.add(listener);
            }
        }
    }

    /**
     * Remove a registered {@link PlaybackListener}
     */
    public void removeListener(PlaybackListener listener) {
        synchronized (this.listeners) {
            if (listener != null) {
                this.listeners.remove(listener);
            }
        }
    }

    /**
     * Mechanism to tell all registered listeners that the playback state has changed.
     */
    private void notifyStateChanged(PlayerState state) {
        if (PlayerState.PLAYING.equals(state)) {
            this.advancing = false;
        }
        
        // Callbacks run while the list lock is held. The lock is reentrant, so a listener that
        // adds or removes itself from inside a callback modifies the list during iteration and
        // throws ConcurrentModificationException.
        synchronized (this.listeners) {
            for (PlaybackListener listener : this.listeners) {
                listener.onStateChanged(state);
            }
        }
    }

    /**
     * Mechanism to tell all registered listeners that the playback progress has changed.
     */
    void notifyProgress(long progress, long max) {
        synchronized (this.listeners) {
            for (PlaybackListener listener : this.listeners) {
                listener.onProgress(progress, max);
            }
        }
    }

    /**
     * Notifies all registered listeners through {@link PlaybackListener#onCompleted()}.
     */
    final void notifyClipEnded() {
        synchronized (this.listeners) {
            for (PlaybackListener listener : this.listeners) {
                listener.onCompleted();
            }
        }
    }

    /**
     * Notifies all registered listeners through {@link PlaybackListener#onPlay()}.
     */
    final void notifyPlaybackStopped() {
        synchronized (this.listeners) {
            for (PlaybackListener listener : this.listeners) {
                listener.onPlay();
            }
        }
    }

    /**
     * The clip is saved as completed before deciding between stopping and handing off to the next
     * clip. The handoff is logged and navigated as autoplay.
     */
    final void onClipFinished() {
        saveProgress(true);
        
        if (application.getFlag("UmanoFinitePlay")) {
            // Cleared first so that if stop() saves progress while the state still reads playing,
            // it stores 0.
            progress = 0;
            stop(false);
        } else {
            playNext(true);
        }
    }

    /**
     * Listeners hear about the listen limit through onPause3.
     */
    private void notifyPlaybackBlocked() {
        synchronized (this.listeners) {
            for (PlaybackListener listener : this.listeners) {
                listener.onPause3();
            }
        }
    }

    void setPlaybackState(PlayerState playbackState) {
        this.playbackState = playbackState;
        notifyStateChanged(this.playbackState);
    }

    //////////////////////////////////////////////////////////////////////////////////
    // Here is the section that manages the current state of the playback queue and /
    // moving between clips in it                                                   /
    //////////////////////////////////////////////////////////////////////////////////
    
    /**
     * Synchronized wrapper to record the current clip's progress.
     */
    final synchronized void recordProgress() {
        saveProgress(false);
    }
    
    /**
     * Records the progress (last play position) of the current clip.  The clip
     * will be logged as a "listen" if enough time/progress has passed.
     */
    private synchronized void saveProgress(boolean force) {
        Clip clip = this.dataManager.getCurrentClip();
        if (clip != null) {
            long progress = (force ? this.duration : this.progress);

            if (force) {
                clip.setLastProgress(0);
                if (AppEnvironment.isDevModeEnabled()) {
                    Log.d(TAG, "Clip: " + clip.getTitle() + " is completed; setting last progress to 0.");
                }
            } else if (progress >= 5000L) {
                clip.setLastProgress(progress - 3000L);
                if (AppEnvironment.isDevModeEnabled())
                    Log.d(TAG, "Setting last progress on clip: " +
                            clip.getTitle() + " to " + progress);
            } else {
                clip.setLastProgress(0);
                if (AppEnvironment.isDevModeEnabled())
                    Log.d(TAG, "Setting last progress on clip: " +
                            clip.getTitle() + " to 0 as it is not past REWIND_TO_BEGINNING_TIME");
            }

            // The threshold compares whole seconds and needs strictly more than the minimum. With
            // a minimum of 30, 30999 ms truncates to 30 and does not count, while 31000 ms still
            // does not. The first value that counts is 31000 ms (31 s).
            if (this.application.getDefaults() != null
                    && progress / 1000 > this.application.getDefaults().getListenedTimeOffset()) {
                // listenRecorded lets the user's listen count go up only once per clip start. The
                // listened flag, the MY_LISTENS reload and invalidateFetchTime run on every save past
                // the threshold.
                if (!this.listenRecorded) {
                    if (AppEnvironment.isDevModeEnabled())
                        Log.d(TAG, "Recording a listen for clip ID: " + clip.getId());

                    if (this.application.getCurrentUser() != null) {
                        this.application.getCurrentUser().incrementListens();
                    }
                }
                this.listenRecorded = true;
                clip.setListened(true);

                // Request a refresh of my listens as this clip was played past the min listen time.
                this.dataManager.loadPlaylist(new PlaylistConfig(PlaylistType.MY_LISTENS));

                if (this.application.getCurrentUser() != null) {
                    this.application.getCurrentUser().invalidateFetchTime();
                }
            }

            // Log the action to the action queue.
            ClipActionQueue syncHelper = this.dataManager.getSyncManager();
            // Every save logs a listen, even one below the threshold, with the seconds truncated:
            // 59999 ms is sent as 59. It is flushed at once.
            syncHelper.logListen(clip.getId(), progress / 1000);
            syncHelper.flush();

            // Put the clip in the cache
            this.dataManager.putClip(clip);
        }
    }

    /**
     * Adds a Clip to the queue at the current playing position. Does nothing
     * if there is no queue in DataManager.
     */
    private void insertClipIntoQueue(Clip clip) {
        if (clip != null) {
            synchronized (this.queueLock) {
                Playlist queue = this.dataManager.getQueue();
                if (queue == null) {
                    if (AppEnvironment.isDevModeEnabled())
                        Log.e(TAG, "insertClipIntoQueue() - There was no queue in DataManager to play from.");
                    return;
                }

                // Cancel any load more requests as we're shaking up the queue
                cancelAutoPlayLoad();

                // Get the current position
                final int currentQueuePosition = this.application.getCurrentQueuePosition();

                // Create a list of one item
                final ArrayList<Clip> dummyList = new ArrayList<>();
                dummyList.add(clip);

                // Is the queue position valid
                if (currentQueuePosition >= 0 && currentQueuePosition < queue.size()) {
                    // The new clip takes the index of the clip now playing. The stored position
                    // moves up one so it still points at that same clip. An invalid position,
                    // including -1, appends the clip at the end instead.
                    queue.add(currentQueuePosition, clip.getId());
                    this.application.setCurrentQueuePosition(currentQueuePosition + 1);
                } else {
                    queue.add(clip.getId());
                }

                // The one-item list carries the inserted clip along with the queue.
                this.dataManager.putPlaylist(queue, dummyList);
            }
        }
    }

    public void loadPlaylistToQueue(String playlistId) {
        // Get the transient reference to the playlist from cache
        final Playlist playlist = this.dataManager.getPlaylist(playlistId);
        if (playlist == null) {
            if (AppEnvironment.isDevModeEnabled())
                Log.e(TAG, "loadPlaylistToQueue() - There was no playlist with playlist ID: " + playlistId);
            return;
        }

        synchronized (this.queueLock) {
            Playlist queue = this.dataManager.getQueue();
            if (queue == null) {
                if (AppEnvironment.isDevModeEnabled())
                    Log.e(TAG, "loadPlaylistToQueue() - There was no queue in DataManager to play from.");
                return;
            }

            // Cancel any load more requests as we're shaking up the queue
            cancelAutoPlayLoad();
            
            // Items, config and origin are all copied from the playlist. The current queue
            // position is left as it was.
            queue.copyFrom(playlist);
            queue.setConfig(playlist.getConfig());
            queue.setOrigin(playlist.getOrigin());

            this.application.setQueuePlaylistId(playlistId);

            // Put the queue into the cache
            this.dataManager.putPlaylist(queue, null);
        }
    }

    /**
     * Used to add a Clip into the currently playing queue and immediately play it.
     */
    public boolean addClipAndPlay(Clip clip) {
        return addClipAndPlayAt(clip, 0);
    }
    
    /**
     * Used to add a Clip into the currently playing queue and immediately play it,
     * starting at the given position within the clip. If the clip is not in the queue
     * yet it is inserted at the current queue position.
     */
    public boolean addClipAndPlayAt(Clip clip, int position) {
        boolean result = false;
        if (clip != null) {
            if (AppEnvironment.isDevModeEnabled())
                Log.d(TAG, "addClipAndPlay() - Clip: " + clip.getTitle());
            
            // Store the last progress
            if (isPlaying()) {
                if (AppEnvironment.isDevModeEnabled())
                    Log.d(TAG, "Was playing, record last progress.");

                recordProgress();
            }
            
            // Play a new clip based on the queue. This handles 2 cases:
            // 1. This is a new Clip not yet in the queue, add it then call play queue position.
            // 2. The Clip is already inserted into the queue, so just play it's queue position

            // Get the queue
            Playlist queue = this.dataManager.getQueue();
            if (queue == null) {
                this.dataManager.loadQueue(null);
            } else {
                boolean queueContains = queue.contains(clip.getId());
                if (!queueContains) {
                    insertClipIntoQueue(clip);
                } else if (AppEnvironment.isDevModeEnabled()) {
                    Log.d(TAG, "Clip already in queue, playing existing one.");
                }

                int queuePosition = queue.indexOf(clip.getId());

                // Set the position to the specified value
                clip.setLastProgress(position);
                
                // Play that which is theoretically now in the queue
                result = playQueuePositionWithTransition(queuePosition, null);
            }
        }
        return result;
    }
    
    /**
     * Main method to start playback in the application. Given a position in the queue,
     * queue position, it plays the clip from that position.
     */
    public boolean playQueuePositionInPlaylist(int queuePosition, final String playlistId) {
        boolean result = false;
        if (playlistId != null) {
            if (AppEnvironment.isDevModeEnabled())
                Log.d(TAG, "playQueuePosition(pos, playlistId) - pos: " + queuePosition + ", playlistId: " + playlistId);

            if (isPlaying()) {
                if (AppEnvironment.isDevModeEnabled())
                    Log.d(TAG, "Was playing, record last progress.");

                recordProgress();
            }

            // Load the new playlist into the queue if needed
            if (!PlaylistType.QUEUE.toString().equals(playlistId)) {
                loadPlaylistToQueue(playlistId);
            }

            // Play the queue position specified.
            result = playQueuePositionWithTransition(queuePosition, null);
        }
        return result;
    }
    
    /**
     * Main method to start playback in the application. Given a position in the queue,
     * queue position, it plays the clip from that position.
     */
    public boolean playQueuePosition(int queuePosition) {
        // Store the last progress
        if (isPlaying()) {
            if (AppEnvironment.isDevModeEnabled())
                Log.d(TAG, "Was playing, record last progress.");

            recordProgress();
        }

        // Play the queue position specified
        return playQueuePositionWithTransition(queuePosition, null);
    }
    
    /**
     * Play the clip at position queuePosition.
     */
    private boolean playQueuePositionWithTransition(int queuePosition, ClipNavigation transition) {
        boolean result = false;

        if (ListenCounter.isListenLimitReached(this.application)) {
            notifyPlaybackBlocked();
            stop(true);
        } else {
            if (AppEnvironment.isDevModeEnabled())
                Log.d(TAG, "playQueuePosition() - queuePosition: " + queuePosition + ", transition: " + transition);

            final Clip clip = this.dataManager.getClipAt(PlaylistType.QUEUE.toString(), queuePosition);
            if (clip == null) {
                if (AppEnvironment.isDevModeEnabled())
                    Log.e(TAG, "Couldn't find clip in queuePosition: " + queuePosition + " in Queue.");

                // Tell listeners that there is nothing to play w/ this transition
                this.dataManager.notifyPlaybackChanged(transition);

                // go to state 'IDLE'
                stop(false);
            } else {
                // Update the current queue position from this notification
                this.application.setCurrentQueuePosition(queuePosition);

                // Tell listeners that playback has updated
                this.dataManager.notifyPlaybackChanged(transition);

                // Set listen recorded if already past the min listen time
                this.listenRecorded = this.application.getDefaults() != null
                        && (clip.getLastProgress() / 1000) > this.application.getDefaults().getListenedTimeOffset();

                // Example: a 60000 ms clip counts as past halfway only once last progress exceeds
                // 30000 ms.
                this.pastHalfway = clip.getLastProgress() > (clip.getDurationMillis() / 2);

                // Cancel any pending load of more clips into the queue
                cancelAutoPlayLoad();

                // Send the intent to the current playback service
                Intent playVia = new Intent(this.serviceIntent);
                playVia.setAction("com.sothree.umano.playbackservice.START_PLAY");
                playVia.putExtra("com.sothree.umano.playbackservice.QUEUE_POSITION", queuePosition);
                this.application.getApplicationContext().startService(playVia);

                this.loadMoreIfNearEnd(queuePosition);

                result = true;
            }
        }
        return result;
    }

    /**
     * Tracks a play event of the given clip with analytics.
     */
    public static void logPlayEvent(UmanoApplication application, String source, boolean autoplay, Clip clip) {
        if (application == null || clip == null) { return; }
        
        ClipDownloader downloader = ClipDownloader.getInstance(application);
        PlaybackSpeed speed = application.getPlaybackSpeed();
        CastPlaybackManager caster = CastPlaybackManager.getInstance(application);
        
        MixpanelTracker tracker = MixpanelTracker.getInstance(application.getApplicationContext());
        // The list is the "play" event name followed by key/value pairs. The "from" pair is left
        // out when source is null.
        ArrayList<String> bundle = new ArrayList<>();
        bundle.add("play");
        if (source != null) {
            bundle.add("from");
            bundle.add(source);
        }

        bundle.add("downloaded");
        bundle.add(downloader.isDownloaded(clip, null) ? "1" : "0");

        bundle.add("speed");
        // Any speed other than NORMAL or FAST is reported as "slow".
        bundle.add(speed == PlaybackSpeed.NORMAL ? "regular" : (speed == PlaybackSpeed.FAST ? "fast" : "slow"));

        bundle.add("autoplay");
        bundle.add(autoplay ? "1" : "0");

        bundle.add("cast");
        bundle.add((caster != null && caster.isConnected()) ? "1" : "0");

        tracker.track(bundle.toArray(new String[bundle.size()]));

        // Fires on every play while the user's listen count is still 0.
        if (application.getCurrentUser() != null
                && application.getCurrentUser().getListens() == 0) {
            MixpanelTracker.getInstance(application.getApplicationContext())
                    .track("playback.first.play");
        }
    }

    /**
     * Start playing the current clip. If the PlaybackState is PAUSED
     * just execute a resume.
     */
    public boolean play() {
        boolean result = false;
        if (this.playbackState == PlayerState.ERROR || this.playbackState == PlayerState.IDLE) {
            if (AppEnvironment.isDevModeEnabled())
                Log.d(TAG, "play() called with PlaybackState: " + this.playbackState + ". Calling PlayQueuePosition(current)");

            // Just call it again like at the beginning with the current position
            result = playQueuePositionWithTransition(this.application.getCurrentQueuePosition(), null);
        } else if (this.playbackState == PlayerState.PAUSED) {
            if (AppEnvironment.isDevModeEnabled())
                Log.d(TAG, "getCurrentPlaybackInterface.play()");

            // Play the current clip
            Intent play = new Intent(this.serviceIntent);
            play.setAction("com.sothree.umano.playbackservice.PLAY");
            this.application.getApplicationContext().startService(play);
            result = true;
        } else if (this.playbackState == PlayerState.PLAYING) {
            result = true;
        }
        return result;
    }
    
    /**
     * Toggle between PAUSED and PLAY.
     */
    public boolean togglePlayPause() {
        boolean result = false;
        // The limit is checked before toggling in either direction.
        if (ListenCounter.isListenLimitReached(this.application)) {
            notifyPlaybackBlocked();
        } else {
            Intent toggle = new Intent(this.serviceIntent);
            toggle.setAction("com.sothree.umano.playbackservice.TOGGLE");
            this.application.getApplicationContext().startService(toggle);
            result = true;
        }
        return result;
    }

    /**
     * Pause the current clip unless we are already paused.
     */
    public void pause() {
        // Pause the current clip
        if (isPlaying()) {
            this.autoPlayNewClips = false;
            Intent pause = new Intent(this.serviceIntent);
            pause.setAction("com.sothree.umano.playbackservice.PAUSE");
            this.application.getApplicationContext().startService(pause);
        }
    }
    
    /**
     * Stop the current clip.
     */
    public void stop(boolean pause) {
        // Store the current progress if playing
        if (isPlaying()) {
            recordProgress();
        }

        // Change the state
        this.autoPlayNewClips = false;

        Intent stop = new Intent(this.serviceIntent);
        // pause=true sends KILL and pause=false sends STOP. Progress is saved only when the state
        // reads as playing.
        stop.setAction(pause ? "com.sothree.umano.playbackservice.KILL" : "com.sothree.umano.playbackservice.STOP");
        this.application.getApplicationContext().startService(stop);
    }
    
    /**
     * Move to the next clip in the playlist or queue.
     */
    public boolean skipToNext() {
        final Clip clip = this.dataManager.getCurrentClip();
        if (clip != null) {
            // Only log skip if we're less than 75% done
            float progress = this.progress * 1.0f / this.duration;
            if (progress < 0.75f) {
                ClipActionQueue syncHelper = this.dataManager.getSyncManager();
                syncHelper.logSkip(clip.getId());
                syncHelper.flush();
            }
        }

        // Move to the next clip explicitly - also logs a transition in analytics
        return playNext(false);
    }

    /**
     * Sets advancing before anything else; notifyStateChanged clears it only when PLAYING is
     * reported. The next clip is read before progress is saved. If no clip is found and
     * loadMoreClips reports a load started or in flight, the state becomes BUFFERING and the queue
     * position is left unchanged.
     */
    private boolean playNext(boolean doingHandoff) {
        this.advancing = true;

        int queuePosition = this.application.getCurrentQueuePosition() + 1;
        ClipActionQueue syncHelper = this.dataManager.getSyncManager();
        Clip clip = this.dataManager.getClipAt(PlaylistType.QUEUE.toString(), queuePosition);

        // Store the current progress if playing
        if (isPlaying()) {
            if (AppEnvironment.isDevModeEnabled())
                Log.d(TAG, "Was playing, record last progress.");

            recordProgress();
        }

        // If auto skip listened is turned on, keep walking clips in the queue until
        // there is a clip that hasn't been listened to.
        if (this.application.getFlag("UmanoAutoSkipListened")) {
            while (clip != null && syncHelper.isListened(clip)) {
                if (AppEnvironment.isDevModeEnabled())
                    Log.d(TAG, clip + " is already listened, skipping to next clip.");

                clip = this.dataManager.getClipAt(PlaylistType.QUEUE.toString(), ++queuePosition);
            }
        }

        final boolean result;
        // If there is no clip and nothing more can be loaded, control still falls through.
        // logPlayEvent returns early on the null clip, and playQueuePositionWithTransition then
        // stops playback.
        if (clip == null && loadMoreClips(true)) {
            setPlaybackState(PlayerState.BUFFERING);
            result = false;
        } else {
            // Log a transition
            logPlayEvent(this.application, this.application.getQueuePlaylistId(), doingHandoff, clip);

            // go to the next queue position
            result = playQueuePositionWithTransition(queuePosition, doingHandoff
                    ? ClipNavigation.AUTOPLAY_NEXT : ClipNavigation.NEXT);
        }
        return result;
    }

    public synchronized void loadMoreIfNearEnd(int queuePosition) {
        synchronized (this.queueLock) {
            Playlist queue = this.dataManager.getQueue();
            // Triggers within five of the end: in a 20-item queue, positions 15 and up start a
            // load.
            if (queue != null && queuePosition >= queue.size() - 5) {
                loadMoreClips(false);
            }
        }
    }

    /**
     * Locked on this object and then on queueLock, the same order loadMoreIfNearEnd uses. Code
     * that holds queueLock must not go on to call a synchronized method of this class, or it can
     * deadlock against these two. Returns true while an earlier task is unfinished; that task
     * keeps the autoPlayNewClips value it started with.
     */
    public synchronized boolean loadMoreClips(boolean autoPlay) {
        synchronized (this.queueLock) {
            // If task is present and it hasn't finished then return
            if (this.loadMoreTask != null && this.loadMoreTask.getStatus() != AsyncTask.Status.FINISHED) {
                if (AppEnvironment.isDevModeEnabled())
                    Log.d(TAG, "Already loading more clips into queue, task is: " + this.loadMoreTask.getStatus().toString());

                return true;
            }

            final Playlist queue = this.dataManager.getQueue();
            if (queue != null && queue.hasTimestamp() && queue.hasName()) {
                if (AppEnvironment.isDevModeEnabled())
                    Log.d(TAG, "Attempting to pre-load more clips into queue.");

                this.autoPlayNewClips = autoPlay;
                this.loadMoreTask = new LoadMoreClipsTask(this);
                this.loadMoreTask.execute();
                return true;
            } else {
                if (AppEnvironment.isDevModeEnabled())
                    Log.d(TAG, "No more clips to pre-load into queue.");

                return false;
            }
        }
    }

    /**
     * Move to the previous clip in the playlist or queue.  If the current clip
     * is past 5 seconds then the clip is seeked to position 0 instead of
     * changing the clip.
     */
    public boolean skipToPrevious() {
        boolean result = false;
        // Past 5000 ms this seeks to the start of the same clip and returns false. Below that it
        // moves to the previous queue position.
        if (this.progress >= 5000L) {
            // Go to the beginning of the same clip
            seekTo(0);
        } else {
            // Store the current progress if playing
            if (isPlaying()) {
                if (AppEnvironment.isDevModeEnabled())
                    Log.d(TAG, "Was playing, record last progress.");

                recordProgress();
            }

            // go to the previous clip in Queue
            result = playQueuePositionWithTransition(this.application.getCurrentQueuePosition() - 1,
                    ClipNavigation.PREVIOUS);
        }
        return result;
    }

    /**
     * Rewind the current clip by 15 seconds.
     */
    public void rewind() {
        Intent skip = new Intent(this.serviceIntent);
        skip.setAction("com.sothree.umano.playbackservice.REWIND");
        // Both rewind and fastForward put their 15000 ms amount under the same extra key.
        skip.putExtra("com.sothree.umano.playbackservice.REWIND", 15000);
        this.application.getApplicationContext().startService(skip);
    }

    /**
     * Fast forward the current clip by 15 seconds.
     */
    public void fastForward() {
        Intent skip = new Intent(this.serviceIntent);
        skip.setAction("com.sothree.umano.playbackservice.FORWARD");
        skip.putExtra("com.sothree.umano.playbackservice.REWIND", 15000);
        this.application.getApplicationContext().startService(skip);
    }

    /**
     * Sets the new playback speed and starts playing at it.  Also stores the playback
     * speed in the application.
     */
    public void setPlaybackSpeed(PlaybackSpeed speed) {
        // Returning early keeps re-selecting the current speed from saving progress or restarting
        // the service.
        if (this.application.getPlaybackSpeed() == speed) {
            if (AppEnvironment.isDevModeEnabled())
                Log.d(TAG, "setPlaybackSpeed() - No-Op as the given speed: " + speed + " is already set.");
            return;
        }

        if (AppEnvironment.isDevModeEnabled())
            Log.d(TAG, "Setting new PlaybackSpeed: " + speed);

        // Record the last progress
        recordProgress();
        // Set the new speed
        this.application.setPlaybackSpeed(speed);

        // Send the intents to the current playback service
        Intent cs = new Intent(this.serviceIntent);
        cs.setAction("com.sothree.umano.playbackservice.CHANGE_SPEED");
        cs.putExtra("com.sothree.umano.playbackservice.CHANGE_SPEED", speed.toString());
        this.application.getApplicationContext().startService(cs);
    }

    /**
     * Cycle between the available playback speed if available.
     *
     * @return the resulting PlaybackSpeed
     */
    public PlaybackSpeed cyclePlaybackSpeed() {
        PlaybackSpeed result;
        if (this.application == null) { result = null; }
        else if (this.dataManager == null || this.dataManager.getCurrentClip() == null) {
            result = this.application.getPlaybackSpeed();
        } else {
            // Get the current clip and cycle between the playback speeds.
            Clip clip = this.dataManager.getCurrentClip();
            // Cycle order is SLOW to NORMAL, and NORMAL to FAST, falling back to SLOW, when that
            // speed has a download URL. FAST goes to SLOW if it has one, otherwise to NORMAL. When
            // NORMAL has neither, setPlaybackSpeed(NORMAL) is a no-op. The result is null only
            // when application is null.
            switch (this.application.getPlaybackSpeed()) {
                case SLOW:
                    setPlaybackSpeed(PlaybackSpeed.NORMAL);
                    result = PlaybackSpeed.NORMAL;
                    break;
                case NORMAL:
                    if (clip.getDownloadUrl(PlaybackSpeed.FAST) != null) {
                        setPlaybackSpeed(PlaybackSpeed.FAST);
                        result = PlaybackSpeed.FAST;
                    } else if (clip.getDownloadUrl(PlaybackSpeed.SLOW) != null) {
                        setPlaybackSpeed(PlaybackSpeed.SLOW);
                        result = PlaybackSpeed.SLOW;
                    } else {
                        setPlaybackSpeed(PlaybackSpeed.NORMAL);
                        result = PlaybackSpeed.NORMAL;
                    }
                    break;
                case FAST:
                    if (clip.getDownloadUrl(PlaybackSpeed.SLOW) != null) {
                        setPlaybackSpeed(PlaybackSpeed.SLOW);
                        result = PlaybackSpeed.SLOW;
                    } else {
                        setPlaybackSpeed(PlaybackSpeed.NORMAL);
                        result = PlaybackSpeed.NORMAL;
                    }
                    break;
                default:
                    // Do nothing
                    result = this.application.getPlaybackSpeed();
                    break;
            }
        }
        return result;
    }

    /**
     * Skips the current clip's playback progress to progress ms value.
     *
     * @param progress the position to seek to, in ms.
     */
    public void seekTo(int progress) {
        if (AppEnvironment.isDevModeEnabled())
            Log.d(TAG, "seekTo: " + progress);

        // Send the seek to to the playback service
        Intent seek = new Intent(this.serviceIntent);
        seek.setAction("com.sothree.umano.playbackservice.SEEK_TO");
        seek.putExtra("com.sothree.umano.playbackservice.SEEK_TO", progress);
        this.application.getApplicationContext().startService(seek);
    }

    public static class MusicIntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent == null || intent.getAction() == null) {
                if (AppEnvironment.isDevModeEnabled())
                    Log.d(TAG, "Exiting broadcast receiver as one of intent = " + intent + ", or intent.getAction() = " + intent.getAction() + " is null.");
                return;
            }

            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
                    && instance != null) {
                instance.pause();
                if (AppEnvironment.isDevModeEnabled())
                    Log.d(TAG, "Audio becoming noisy, pausing playback.");
            } else if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)
                    || intent.getAction().equals("com.sothree.umano.remote.MUSIC_INTENT")) {
                // Attempt to see if it has a media button event
                if (intent.getExtras() == null
                        || intent.getExtras().get(Intent.EXTRA_KEY_EVENT) == null) {
                    if (AppEnvironment.isDevModeEnabled())
                        Log.d(TAG, "Intent extras is null or EXTRA_KEY_EVENT in extras is null.");
                    return;
                }

                KeyEvent event = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
                // Only key-down events act, so the matching key-up does not trigger a second
                // action.
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    // Don't do anything if the action isn't DOWN
                    return;
                } else if (event.getKeyCode() == 2002) {
                    // App-defined key code: add the clip from a notification to the playlist
                    if (AppEnvironment.isDevModeEnabled())
                        Log.d(TAG, "Adding clip to playlist.");

                    MixpanelTracker.getInstance(context).track("notification");

                    NotificationType type = (NotificationType) intent.getExtras().get("musicintent_notif_type");
                    if (NotificationType.FRIEND_LIKE.equals(type)) {
                        NotificationHelper.clearCoalescedNotifications(context,
                                context.getString(type.getCoalesceKeyRes()));
                    }

                    // The clip that we want to add is stored with the intent extra
                    String clipId = intent.getExtras().getString("musicintent_clip_id");
                    SyncUtils.requestSyncOfTypeAndClip(UmanoApplication.loadUser(context),
                            "com.sothree.umano.data.myplaylist.force_sync", clipId);

                    // Post a notification that the clip was added to the playlist
                    int localNotificationId = intent.getExtras().getInt("musicintent_local_notif_id");
                    final String clipTitle = intent.getExtras().getString("musicintent_clip_title");
                    final String imageUrl = intent.getStringExtra("musicintent_clip_image_url");

                    final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // setDefaults(0) turns off the default sound, vibration and lights for this
                    // notification.
                    final NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                            .setDefaults(0)
                            .setColor(context.getResources().getColor(R.color.umano_orange))
                            .setSmallIcon(R.drawable.ic_notif)
                            .setTicker(context.getString(R.string.lbl_notification_clip_added_to_playlist))
                            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                            .setContentTitle(context.getString(R.string.lbl_notification_clip_added_to_playlist))
                            .setContentText(clipTitle)
                            .setWhen(System.currentTimeMillis());

                    Intent homeLaunch = new Intent(context, HomeActivity.class);
                    homeLaunch.putExtra("extra_load_playlist", true);
                    homeLaunch.setAction(Intent.ACTION_MAIN);
                    homeLaunch.addCategory(Intent.CATEGORY_LAUNCHER);
                    homeLaunch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // The request code comes from the current time truncated to int. With
                    // FLAG_UPDATE_CURRENT, distinct codes keep earlier notifications' pending
                    // intents from being overwritten.
                    PendingIntent resultIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), homeLaunch, PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.setContentIntent(resultIntent);

                    com.squareup.picasso.Target target = new NotificationBitmapTarget(this, builder, notificationManager, localNotificationId);
                    if (imageUrl != null) {
                        com.squareup.picasso.Picasso.with(context).load(imageUrl).skipMemoryCache().resizeDimen(android.R.dimen.notification_large_icon_width,
                                android.R.dimen.notification_large_icon_height).centerCrop().into(target);
                    } else {
                        target.onBitmapLoaded(null, null);
                    }
                } else if (event.getKeyCode() == 2001) {
                    // App-defined key code: open the app to play the queue
                    launchPlayQueue(context);
                }

                // Key codes 2001 and 2002 are handled above and have no case here. Without a live
                // controller, no playback key is acted on, and the receiver never creates one.
                if (instance == null) { return; }
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        instance.togglePlayPause();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        instance.play();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        instance.pause();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        instance.stop(false);
                        break;
                    case 2000:
                        // App-defined key code: pause playback
                        instance.pause();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        instance.skipToNext();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        instance.skipToPrevious();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_RECORD:
                        // updatePlaybackControls also likes the current clip.
                        instance.updatePlaybackControls();
                        break;
                }
            }
        }
    }

    private static void launchPlayQueue(Context context) {
        if (context == null) { return; }

        // The next alarm is set one day (AlarmManager.INTERVAL_DAY, 86400000 ms) after the last
        // stored alarm time, not after now.
        UmanoApplication.scheduleAlarm(context, UmanoApplication.readLastAlarmTime(context)
                + AlarmManager.INTERVAL_DAY);

        Intent playQueue = new Intent();
        playQueue.setClassName("com.sothree.umano", "com.sothree.umano.activities.HomeActivity");
        // NEW_TASK is required when starting an activity from a non-activity context such as a
        // receiver.
        playQueue.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        playQueue.putExtra("extra_play_queue", true);
        context.startActivity(playQueue);
    }

    /**
     * Passes the current clip to the data manager and asks the playback service
     * to update its playback controls.
     */
    public void updatePlaybackControls() {
        // Needs both a current clip and a signed-in user. Otherwise nothing is liked and no update
        // is sent.
        final Clip current = this.dataManager.getCurrentClip();
        if (current != null && this.application.getCurrentUser() != null) {
            this.dataManager.likeClip(current);

            Intent update = new Intent(this.serviceIntent);
            update.setAction("com.sothree.umano.playbackservice.UPDATE_PLAYBACK_CONTROLS");
            this.application.getApplicationContext().startService(update);
        }
    }

    /**
     * Check if the current clip is playing.
     */
    public boolean isPlaying() {
        // Requires both the PLAYING state and the paused flag being false. Every progress save and
        // pause goes through this check.
        return PlayerState.PLAYING.equals(this.playbackState) && !paused;
    }

    /**
     * Check if there is a clip after the current position in the queue.
     */
    public boolean hasNextClip() {
        // Only checks that the queue returns a clip at the adjacent position; the queue is not
        // changed.
        final int queuePosition = this.application.getCurrentQueuePosition();
        final Clip clip = this.dataManager.getClipAt(PlaylistType.QUEUE.toString(), queuePosition + 1);
        return clip != null;
    }

    /**
     * Check if there is a clip before the current position in the queue.
     */
    public boolean hasPreviousClip() {
        final int queuePosition = this.application.getCurrentQueuePosition();
        final Clip clip = this.dataManager.getClipAt(PlaylistType.QUEUE.toString(), queuePosition - 1);
        return clip != null;
    }

    public boolean isAdvancing() {
        return this.advancing;
    }

    public long getProgress() {
        return this.progress;
    }

    public PlayerState getPlaybackState() {
        return this.playbackState;
    }

    /**
     * Takes queueLock, which callers inside insertClipIntoQueue and loadPlaylistToQueue already
     * hold. Nulling the task lets loadMoreClips start a fresh one.
     */
    private void cancelAutoPlayLoad() {
        synchronized (this.queueLock) {
            if (AppEnvironment.isDevModeEnabled())
                Log.d(TAG, "Setting AutoPlayNewClips to false");

            // Cancel any load more requests as we're shaking up the queue
            this.autoPlayNewClips = false;

            // Cancel it if in progress
            if (this.loadMoreTask != null) {
                if (AppEnvironment.isDevModeEnabled())
                    Log.d(TAG, "Cancelling LoadMoreClipsIntoQueueTask.");

                // cancel(true) allows the task's thread to be interrupted.
                this.loadMoreTask.cancel(true);
                this.loadMoreTask = null;
            }
        }
    }
}
