// Stand-in for Google Play services (cast device, not rebuilt): GoogleApiClient, a connection to
// the device that the Cast options name. Connecting always succeeds and is reported to the
// connection callbacks on the main thread.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class e {

    private final Object options;
    private final h connectionCallbacks;
    private boolean connecting;
    private boolean connected;

    e(Object options, h connectionCallbacks) {
        this.options = options;
        this.connectionCallbacks = connectionCallbacks;
    }

    /** The options of the API the client was built with. */
    public Object options() {
        return options;
    }

    /** connect */
    public void a() {
        connecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!connecting) {
                    return;
                }
                connecting = false;
                connected = true;
                if (connectionCallbacks != null) {
                    connectionCallbacks.a(null);
                }
            }
        });
    }

    /** disconnect */
    public void b() {
        connecting = false;
        connected = false;
    }

    /** isConnected */
    public boolean c() {
        return connected;
    }
}
