// Stand-in for the Samsung rich-notification SDK (device feature, not rebuilt): CallbackIntent, what a
// button of the notification starts.
package com.c.a.a.a;

import android.content.Intent;

public class j {

    private j(Intent intent) {
    }

    /** getActivityCallback */
    public static j a(Intent intent) {
        return new j(intent);
    }
}
