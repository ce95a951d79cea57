// Stand-in for Google Play services Cast (cast device, not rebuilt): Cast.Listener, told of the
// receiver application and volume of the device.
package com.google.android.gms.cast;

public class k {

    /** onApplicationStatusChanged */
    public void a() {
    }

    /** onApplicationDisconnected */
    public void a(int statusCode) {
    }

    /** onVolumeChanged */
    public void b() {
    }
}
