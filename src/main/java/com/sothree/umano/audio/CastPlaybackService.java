/*
 * Plays the app's queue on a cast device by adapting the shared playback service base to the
 * CastPlaybackManager singleton. onCreate registers this service as a status listener and attaches
 * the media session on API 21 and later or the remote control client before that, and onDestroy
 * undoes both. Status callbacks arrive as integer cast states, which are mapped to PlayerState
 * before reaching the base class. Play, pause, stop, release, queue jumps and speed changes are
 * posted to the main thread as small tasks, while seeking goes straight to the manager.
 */
package com.sothree.umano.audio;

import android.content.Intent;
import android.media.session.MediaSession;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.sothree.umano.AppEnvironment;
import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.data.ClipNavigation;

public class CastPlaybackService extends BasePlaybackService implements PlayerControls {
    CastPlaybackManager playbackManager;

    /**
     * Set by every start command and cleared in onDestroy; shouldShowNotification returns it, so
     * the notification shows only while the service is started.
     */
    public static boolean running;

    /**
     * Bound to the main looper, so posted cast tasks run on the main thread whichever thread calls
     * the transport methods.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();

        if(AppEnvironment.isDevModeEnabled())
            Log.d("CastPlaybackService", "onCreate()");

        playbackManager = CastPlaybackManager.getInstance((UmanoApplication) getApplication());
        // The listener is added before the status request, so the update the request triggers can
        // already reach this service.
        playbackManager.addStatusListener(this);
        playbackManager.requestStatusUpdate();

        // Lollipop and later hand the framework MediaSession to the manager, older versions
        // register the remote control client instead, and onDestroy reverses the same branch.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            playbackManager.setMediaSession((MediaSession) mediaSession.getMediaSession());
        else
            playbackManager.addRemoteControlClient(remoteControlClient);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        running = true;
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        running = false;
        playbackManager.removeStatusListener(this);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            playbackManager.setMediaSession(null);
        else
            playbackManager.removeRemoteControlClient(remoteControlClient);

        super.onDestroy();
    }

    @Override
    protected boolean shouldShowNotification() {
        return running;
    }

    @Override
    protected boolean isPlaying() {
        return playbackManager.isPlaying();
    }

    @Override
    protected boolean isPaused() {
        return playbackManager.isPaused();
    }

    @Override
    protected long getPosition() {
        return playbackManager.getPosition();
    }

    @Override
    protected long getDuration() {
        return playbackManager.getDuration();
    }

    @Override
    protected PlayerState getPlayerState() {
        // cast player states: 2 playing, 3 paused, 4 buffering
        switch(playbackManager.getPlayerState()) {
            case 2:
                return PlayerState.PLAYING;
            case 4:
                return PlayerState.BUFFERING;
            case 3:
                return PlayerState.PAUSED;
            default:
                return PlayerState.IDLE;
        }
    }

    @Override
    protected String getSubtitleOverride() {
        // Returns null while playbackManager is unset, which is the case before onCreate runs.
        return playbackManager == null ? null : getString(R.string.lbl_casting_to, playbackManager.getDeviceId());
    }

    @Override
    protected void playFromQueue(int queueIndex, ClipNavigation clipNavigation) {
        mainHandler.post(new CastPlaybackPositionTask(this, queueIndex));
    }

    @Override
    protected void resume() {
        mainHandler.post(new CastPlaybackResumeTask(this));
    }

    @Override
    protected void playCurrent() {
        // Restarts from the application's current queue position with no navigation object.
        startPlayback(((UmanoApplication)getApplication()).getCurrentQueuePosition(), null);
    }

    @Override
    protected void pause() {
        mainHandler.post(new CastPlaybackPauseTask(this));
    }

    @Override
    protected void stop() {
        mainHandler.post(new CastPlaybackStopTask(this));
    }

    @Override
    protected void release() {
        // The release task is only queued, so it may run after stopSelf and stopForeground(true),
        // which removes the notification, have returned.
        mainHandler.post(new CastPlaybackReleaseTask(this));
        stopSelf();
        stopForeground(true);
    }

    @Override
    protected void seekTo(long position) {
        // Unlike the other transport calls, seeking is not posted and runs on the caller's thread.
        playbackManager.seek(position);
    }

    @Override
    protected void setSpeed(PlaybackSpeed speed) {
        mainHandler.post(new CastPlaybackSpeedTask(this, speed));
    }

    @Override
    public void onCompleted() {
        broadcastClipCompleted();
    }

    @Override
    public void onProgress(final int state) {
        // Starts as IDLE, so an unknown state code is also reported as IDLE; the raw code is
        // logged only in dev mode.
        PlayerState playbackState = PlayerState.IDLE;
        switch (state) {
            case 2:
                if (AppEnvironment.isDevModeEnabled()) {
                    Log.d("CastPlaybackService", "MediaState Playing");
                }
                playbackState = PlayerState.PLAYING;
                break;
            case 3:
                if (AppEnvironment.isDevModeEnabled()) {
                    Log.d("CastPlaybackService", "MediaState Paused");
                }
                playbackState = PlayerState.PAUSED;
                break;
            case 1:
                if (AppEnvironment.isDevModeEnabled()) {
                    Log.d("CastPlaybackService", "MediaState Idle");
                }
                playbackState = PlayerState.IDLE;
                break;
            case 4:
                if (AppEnvironment.isDevModeEnabled()) {
                    Log.d("CastPlaybackService", "MediaState Buffering");
                }
                playbackState = PlayerState.BUFFERING;
                break;
            default:
                if (AppEnvironment.isDevModeEnabled()) {
                    Log.d("CastPlaybackService", "MediaState: " + state);
                }
                // Nothing needed to do.
                break;
        }
        // Reached for every callback, so a repeated identical state is passed on again.
        onPlayerStateChanged(playbackState);
    }

    @Override
    protected boolean shouldStopWhenIdle() {
        return playbackManager.isIdle();
    }

    @Override
    public void onBufferProgress(int progressInPercent, int progress) {
        // Both arguments are unused here; each buffer callback only triggers a progress broadcast.
        broadcastProgress();
    }
}
