// Stand-in for Google Play services (cast device, not rebuilt): GoogleApiClient.Builder.
package com.google.android.gms.common.api;

import android.content.Context;

public class g {

    private Object options;
    private h connectionCallbacks;

    public g(Context context) {
    }

    /** addApi */
    public g a(Object api, Object options) {
        this.options = options;
        return this;
    }

    /** addConnectionCallbacks */
    public g a(h callbacks) {
        this.connectionCallbacks = callbacks;
        return this;
    }

    /** addOnConnectionFailedListener: connecting never fails here. */
    public g a(i listener) {
        return this;
    }

    /** build */
    public e b() {
        return new e(options, connectionCallbacks);
    }
}
