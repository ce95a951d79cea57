// Stand-in for the Facebook Android SDK 3.x (sign-in service, not rebuilt): its app-event logger.
// The stand-in sends no events anywhere.
package com.facebook;

import android.content.Context;

public class AppEventsLogger {

    public static void activateApp(Context context, String applicationId) {
    }
}
