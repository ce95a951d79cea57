// Stand-in for the GCM client library (push service, not rebuilt). Registering plays the host's
// part: it makes a registration id and broadcasts it to the app as
// com.google.android.c2dm.intent.REGISTRATION, as Google's push service would; the app's
// receiver (push/GCMReceiver) hands it to the app's GCMBaseIntentService, which stores it.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.UUID;

public final class GCMRegistrar {

    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";
    private static final String STORE = "com.google.android.gcm";

    /** checkDevice: push needs API level 8. */
    public static void a(Context context) {
        if (Build.VERSION.SDK_INT < 8) {
            throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
        }
    }

    /** checkManifest: a receiver of this package must take the registration broadcast. */
    public static void b(Context context) {
        if (context.getPackageManager().queryBroadcastReceivers(registration(context), 0).isEmpty()) {
            throw new IllegalStateException("No receiver allowed to receive " + ACTION_REGISTRATION);
        }
    }

    public static void register(Context context, String... senderIds) {
        String registrationId = UUID.randomUUID().toString().replace("-", "");
        context.sendBroadcast(registration(context).putExtra(EXTRA_REGISTRATION_ID, registrationId));
    }

    /** unregister */
    public static void c(Context context) {
        context.sendBroadcast(registration(context).putExtra(EXTRA_UNREGISTERED, context.getPackageName()));
    }

    /** getRegistrationId: "" while none is stored. */
    public static String f(Context context) {
        return store(context).getString("regId", "");
    }

    static void setRegistrationId(Context context, String registrationId) {
        store(context).edit().putString("regId", registrationId).apply();
    }

    private static Intent registration(Context context) {
        return new Intent(ACTION_REGISTRATION).setPackage(context.getPackageName())
                .addCategory(context.getPackageName());
    }

    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }
}
