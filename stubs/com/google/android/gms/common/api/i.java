// Stand-in for Google Play services (cast device and Google+ sign-in, not rebuilt):
// GoogleApiClient.OnConnectionFailedListener.
package com.google.android.gms.common.api;

public interface i {

    /** onConnectionFailed */
    void a(com.google.android.gms.common.a_2 result);
}
