// Stand-in for Google Play services Cast (cast device, not rebuilt): RemoteMediaPlayer, the media
// channel to the device's player. It keeps the media, position and state it is told (the position
// runs on while playing) and answers its status from them; each command reports its result and
// then the new status on the main thread. Commands need a connected client (else
// IllegalStateException) and a channel attached to it (else a failed result).
package com.google.android.gms.cast;

import android.os.SystemClock;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.e;

import org.json.JSONObject;

public class w {

    private static final String NAMESPACE = "urn:x-cast:com.google.cast.media";
    private static final int STATE_IDLE = 1;
    private static final int STATE_PLAYING = 2;
    private static final int STATE_PAUSED = 3;
    private static final int IDLE_REASON_NONE = 0;
    private static final int IDLE_REASON_CANCELED = 2;
    private static final int FAILED = 2100;

    private ag statusListener;
    private af metadataListener;
    private r mediaInfo;
    private int playerState = STATE_IDLE;
    private int idleReason = IDLE_REASON_NONE;
    /** The position when the state last changed, and the clock time of that change. */
    private long position;
    private long positionTime;

    public w() {
    }

    /** setOnStatusUpdatedListener */
    public void a(ag listener) {
        statusListener = listener;
    }

    /** setOnMetadataUpdatedListener */
    public void a(af listener) {
        metadataListener = listener;
    }

    /** getNamespace */
    public String e() {
        return NAMESPACE;
    }

    /** getApproximateStreamPosition */
    public long a() {
        if (playerState == STATE_PLAYING) {
            return position + SystemClock.elapsedRealtime() - positionTime;
        }
        return position;
    }

    /** getStreamDuration */
    public long b() {
        return mediaInfo == null ? 0 : mediaInfo.b();
    }

    /** getMediaStatus: null while no media is loaded. */
    public v c() {
        return mediaInfo == null ? null : new v(playerState, idleReason, mediaInfo, a());
    }

    /** getMediaInfo */
    public r d() {
        return mediaInfo;
    }

    /** requestStatus */
    public PendingResult<ae> d(e client) {
        return command(client, false, playerState, position);
    }

    /** play */
    public PendingResult<ae> c(e client) {
        return command(client, true, STATE_PLAYING, a());
    }

    /** pause */
    public PendingResult<ae> a(e client) {
        return command(client, true, STATE_PAUSED, a());
    }

    /** stop */
    public PendingResult<ae> b(e client) {
        PendingResult<ae> result = command(client, true, STATE_IDLE, 0);
        if (mediaInfo != null && playerState == STATE_IDLE) {
            idleReason = IDLE_REASON_CANCELED;
        }
        return result;
    }

    /** seek; resumeState 1 plays, 2 pauses, 0 keeps the state. */
    public PendingResult<ae> a(e client, long position, int resumeState) {
        int state = resumeState == 1 ? STATE_PLAYING : resumeState == 2 ? STATE_PAUSED : playerState;
        return command(client, true, state, position);
    }

    /** load */
    public PendingResult<ae> a(e client, r mediaInfo, boolean autoplay, long position, JSONObject customData) {
        if (checkAttached(client)) {
            this.mediaInfo = mediaInfo;
            if (metadataListener != null) {
                a_2.post(new Runnable() {
                    @Override
                    public void run() {
                        metadataListener.c();
                    }
                });
            }
        }
        return command(client, true, autoplay ? STATE_PLAYING : STATE_PAUSED, position);
    }

    /**
     * A media command sets the state and position if the channel is attached and media is loaded;
     * a status request (no media command) only asks.
     */
    private PendingResult<ae> command(e client, boolean mediaCommand, int state, long newPosition) {
        boolean attached = checkAttached(client);
        if (!attached || (mediaCommand && mediaInfo == null)) {
            return new PendingResult<ae>(new ae(new Status(FAILED)));
        }
        if (mediaCommand) {
            playerState = state;
            idleReason = IDLE_REASON_NONE;
            position = Math.max(0, newPosition);
            positionTime = SystemClock.elapsedRealtime();
        }
        if (statusListener != null) {
            a_2.post(new Runnable() {
                @Override
                public void run() {
                    statusListener.d();
                }
            });
        }
        return new PendingResult<ae>(new ae(new Status(0)));
    }

    private boolean checkAttached(e client) {
        a_2.options(client);
        return a_2.c.isAttached(client, this);
    }
}
