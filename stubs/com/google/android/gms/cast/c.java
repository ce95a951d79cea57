// Stand-in for Google Play services Cast (cast device, not rebuilt):
// Cast.ApplicationConnectionResult.
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Status;

/**
 * Returns unchanged the values its constructor was given; a final class here, where Play services
 * declares an interface.
 */
public final class c {

    private final Status status;
    private final ApplicationMetadata metadata;
    private final String applicationStatus;
    private final String sessionId;
    private final boolean wasLaunched;

    c(Status status, ApplicationMetadata metadata, String applicationStatus, String sessionId,
            boolean wasLaunched) {
        this.status = status;
        this.metadata = metadata;
        this.applicationStatus = applicationStatus;
        this.sessionId = sessionId;
        this.wasLaunched = wasLaunched;
    }

    /** getApplicationMetadata */
    public ApplicationMetadata a() {
        return metadata;
    }

    /** getApplicationStatus */
    public String b() {
        return applicationStatus;
    }

    /** getSessionId */
    public String c() {
        return sessionId;
    }

    /** getWasLaunched */
    public boolean d() {
        return wasLaunched;
    }

    /** getStatus */
    public Status e() {
        return status;
    }
}
