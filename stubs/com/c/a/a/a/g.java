// Stand-in for the Samsung rich-notification SDK (device feature, not rebuilt): Srn, which initializes the
// SDK. The stand-in device has the feature, so it succeeds wherever a context is given.
package com.c.a.a.a;

import android.content.Context;

public class g {

    public g() {
    }

    /** initialize */
    public void a(Context context) throws com.c.a.a.a_2 {
        if (context == null) {
            throw new com.c.a.a.a_2("No context.");
        }
    }
}
