// Stand-in for Google Play services Cast (cast device, not rebuilt):
// RemoteMediaPlayer.OnMetadataUpdatedListener.
package com.google.android.gms.cast;

public interface af {

    /** onMetadataUpdated */
    void c();
}
