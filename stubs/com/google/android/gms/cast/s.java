// Stand-in for Google Play services Cast (cast device, not rebuilt): MediaInfo.Builder.
package com.google.android.gms.cast;

public final class s {

    private final r info;

    public s(String contentId) {
        info = new r(contentId);
    }

    /** setContentType */
    public s a(String contentType) {
        info.contentType = contentType;
        return this;
    }

    /** setStreamType */
    public s a(int streamType) {
        info.streamType = streamType;
        return this;
    }

    /** setMetadata */
    public s a(t metadata) {
        info.metadata = metadata;
        return this;
    }

    /** build */
    public r a() {
        return info;
    }
}
