// Stand-in for Google Play services Cast (cast device, not rebuilt): CastMediaControlIntent, the
// media route category of the devices that run a receiver application.
package com.google.android.gms.cast;

public final class q {

    public static final String CATEGORY_CAST = "com.google.android.gms.cast.CATEGORY_CAST";

    /** categoryForCast */
    public static String a(String applicationId) {
        return CATEGORY_CAST + "/" + applicationId;
    }
}
