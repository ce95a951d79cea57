// Stand-in for Google Play services (cast device, not rebuilt): ResultCallback.
package com.google.android.gms.common.api;

public interface n<R> {

    /** onResult */
    void a(R result);
}
