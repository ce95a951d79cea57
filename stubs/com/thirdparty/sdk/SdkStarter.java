// Stand-in for an unnamed third-party SDK (placeholder): starting it does nothing.
package com.thirdparty.sdk;

import android.content.Context;

public final class SdkStarter {

    public static void start(Context context) {
    }
}
