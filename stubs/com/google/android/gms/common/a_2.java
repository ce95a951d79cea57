// Stand-in for Google Play services (cast device and Google+ sign-in, not rebuilt):
// ConnectionResult, the outcome of a connection attempt.
package com.google.android.gms.common;

public class a_2 {

    private final int errorCode;

    public a_2(int errorCode) {
        this.errorCode = errorCode;
    }

    /** getErrorCode */
    public int c() {
        return errorCode;
    }
}
