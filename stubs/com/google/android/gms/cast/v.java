// Stand-in for Google Play services Cast (cast device, not rebuilt): MediaStatus, the state of the
// device's media player when it was asked.
package com.google.android.gms.cast;

public final class v {

    private final int playerState;
    private final int idleReason;
    private final r mediaInfo;
    private final long streamPosition;

    v(int playerState, int idleReason, r mediaInfo, long streamPosition) {
        this.playerState = playerState;
        this.idleReason = idleReason;
        this.mediaInfo = mediaInfo;
        this.streamPosition = streamPosition;
    }

    /** getPlayerState */
    public int b() {
        return playerState;
    }

    /** getIdleReason */
    public int c() {
        return idleReason;
    }

    /** getMediaInfo */
    public r e() {
        return mediaInfo;
    }

    /** getStreamPosition */
    public long f() {
        return streamPosition;
    }
}
