// Stand-in for Google Play services Cast (cast device, not rebuilt): the receiver application that
// runs on the device.
package com.google.android.gms.cast;

public final class ApplicationMetadata {

    private final String applicationId;

    ApplicationMetadata(String applicationId) {
        this.applicationId = applicationId;
    }

    @Override
    public String toString() {
        return applicationId;
    }
}
