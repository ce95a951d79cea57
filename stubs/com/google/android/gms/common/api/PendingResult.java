// Stand-in for Google Play services (cast device, not rebuilt): a result that reaches its callback
// on the main thread.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public final class PendingResult<R> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    /** setResultCallback */
    public void a(final n<R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.a(result);
            }
        });
    }
}
