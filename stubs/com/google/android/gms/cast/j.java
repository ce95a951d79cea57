// Stand-in for Google Play services Cast (cast device, not rebuilt): Cast.CastOptions.Builder.
package com.google.android.gms.cast;

public final class j {

    private final i options;

    j(i options) {
        this.options = options;
    }

    /** build */
    public i a() {
        return options;
    }
}
