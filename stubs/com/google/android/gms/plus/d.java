// Stand-in for Google Play services Google+ (sign-in service, not rebuilt):
// PlusClient.OnAccessRevokedListener.
package com.google.android.gms.plus;

public interface d {

    /** onAccessRevoked */
    void a(com.google.android.gms.common.a_2 status);
}
