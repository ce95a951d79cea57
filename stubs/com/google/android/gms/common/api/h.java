// Stand-in for Google Play services (cast device and Google+ sign-in, not rebuilt):
// GoogleApiClient.ConnectionCallbacks.
package com.google.android.gms.common.api;

import android.os.Bundle;

public interface h {

    /** onConnected */
    void a(Bundle connectionHint);

    /** onConnectionSuspended */
    void b(int cause);
}
