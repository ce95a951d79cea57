// Stand-in for Google Play services Cast (cast device, not rebuilt): Cast.CastOptions, the device
// to connect to and the listener it reports to.
package com.google.android.gms.cast;

public final class i {

    final CastDevice device;
    final k listener;

    i(CastDevice device, k listener) {
        this.device = device;
        this.listener = listener;
    }

    /** builder */
    public static j a(CastDevice device, k listener) {
        return new j(new i(device, listener));
    }
}
