// Stand-in for Google Play services (cast device, not rebuilt): the status of a call's result.
package com.google.android.gms.common.api;

public final class Status {

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    /** isSuccess */
    public boolean d() {
        return statusCode == 0;
    }

    /** getStatusCode */
    public int f() {
        return statusCode;
    }
}
