// Stand-in for the Samsung rich-notification SDK (device feature, not rebuilt): SrnRichNotificationManager.
// While started it takes each notification it is told, under a new id; the stand-in device shows
// nothing.
package com.c.a.a.a;

import android.content.Context;

import java.util.UUID;

public class u {

    private boolean started;

    public u(Context context) {
    }

    /** start */
    public void a() {
        started = true;
    }

    /** notify: the new notification's id, or null while not started. */
    public UUID a(p notification) {
        if (!started) {
            return null;
        }
        return UUID.randomUUID();
    }

    /** stop */
    public void b() {
        started = false;
    }
}
