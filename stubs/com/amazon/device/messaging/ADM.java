// Stand-in for Amazon Device Messaging (push service, not rebuilt). Registering plays the host's
// part: it makes and keeps a registration id and broadcasts it to the app as
// com.amazon.device.messaging.intent.REGISTRATION, as Amazon's push service would; the app's
// ADMMessageReceiver hands it to its ADMMessageHandlerBase.
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class ADM {

    static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";

    private final Context context;
    private final SharedPreferences store;

    public ADM(Context context) {
        this.context = context.getApplicationContext();
        this.store = this.context.getSharedPreferences("com.amazon.device.messaging", Context.MODE_PRIVATE);
    }

    /** The id this app holds, or null before registration. */
    public String getRegistrationId() {
        return store.getString("registration_id", null);
    }

    public void startRegister() {
        String registrationId = "amzn1.adm-registration.v2." + UUID.randomUUID().toString().replace("-", "");
        store.edit().putString("registration_id", registrationId).apply();
        context.sendBroadcast(registration().putExtra(EXTRA_REGISTRATION_ID, registrationId));
    }

    public void startUnregister() {
        String registrationId = getRegistrationId();
        store.edit().remove("registration_id").apply();
        context.sendBroadcast(registration().putExtra(EXTRA_UNREGISTERED, registrationId));
    }

    private Intent registration() {
        return new Intent(ACTION_REGISTRATION).setPackage(context.getPackageName())
                .addCategory(context.getPackageName());
    }
}
