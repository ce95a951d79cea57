// Stand-in for Google Play services Cast (cast device, not rebuilt): MediaInfo, a stream as it was
// told to the device.
package com.google.android.gms.cast;

public final class r {

    final String contentId;
    String contentType;
    int streamType;
    t metadata;

    r(String contentId) {
        this.contentId = contentId;
    }

    /** getMetadata */
    public t a() {
        return metadata;
    }

    /** getStreamDuration: the stand-in device decodes no stream, so it stays unknown (0). */
    public long b() {
        return 0;
    }

    @Override
    public String toString() {
        return contentId + " (" + contentType + ")";
    }
}
