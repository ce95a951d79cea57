// Stand-in for Google Play services Cast (cast device, not rebuilt): the device behind a media
// route, read from the route's extras.
package com.google.android.gms.cast;

import android.os.Bundle;

public class CastDevice {

    /** The route extras that name the device. */
    public static final String EXTRA_DEVICE_ID = "com.google.android.gms.cast.EXTRA_CAST_DEVICE_ID";
    public static final String EXTRA_DEVICE_NAME = "com.google.android.gms.cast.EXTRA_CAST_DEVICE_NAME";

    private final String deviceId;
    private final String friendlyName;

    private CastDevice(String deviceId, String friendlyName) {
        this.deviceId = deviceId;
        this.friendlyName = friendlyName;
    }

    /** getFromBundle: null when the extras name no device. */
    public static CastDevice b(Bundle extras) {
        if (extras == null || extras.getString(EXTRA_DEVICE_ID) == null) {
            return null;
        }
        return new CastDevice(extras.getString(EXTRA_DEVICE_ID), extras.getString(EXTRA_DEVICE_NAME));
    }

    /** getDeviceId */
    public String c() {
        return deviceId;
    }

    @Override
    public String toString() {
        return "\"" + friendlyName + "\" (" + deviceId + ")";
    }
}
