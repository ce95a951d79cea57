package com.sothree.umano.push;

import android.os.Looper;

/**
 * Ends a push service's worker looper. Posted last, so the work queued before it still runs.
 */
public class WorkerQuitTask implements Runnable {

    final Looper looper;

    public WorkerQuitTask(Looper l) {
        looper = l;
    }

    @Override
    public void run() {
        looper.quit();
    }
}
