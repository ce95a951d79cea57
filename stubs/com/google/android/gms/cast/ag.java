// Stand-in for Google Play services Cast (cast device, not rebuilt):
// RemoteMediaPlayer.OnStatusUpdatedListener.
package com.google.android.gms.cast;

public interface ag {

    /** onStatusUpdated */
    void d();
}
