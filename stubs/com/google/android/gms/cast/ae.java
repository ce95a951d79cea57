// Stand-in for Google Play services Cast (cast device, not rebuilt):
// RemoteMediaPlayer.MediaChannelResult.
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Status;

public final class ae {

    private final Status status;

    ae(Status status) {
        this.status = status;
    }

    /** getStatus */
    public Status e() {
        return status;
    }
}
