// Stand-in for the GCM client library (push service, not rebuilt): the base of the app's push
// service. It takes the intents GCMBroadcastReceiver hands on: a registration (stored, then
// reported), an unregistration, an error, or a message.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
    }

    protected abstract void onMessage(Context context, Intent intent);

    /** onError */
    protected abstract void b(Context context, String errorId);

    /** onRegistered */
    protected abstract void c(Context context, String registrationId);

    /** onUnregistered */
    protected abstract void d(Context context, String registrationId);

    @Override
    protected void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        if (GCMRegistrar.ACTION_RECEIVE.equals(intent.getAction())) {
            onMessage(context, intent);
        } else if (GCMRegistrar.ACTION_REGISTRATION.equals(intent.getAction())) {
            String registrationId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
            if (registrationId != null) {
                GCMRegistrar.setRegistrationId(context, registrationId);
                c(context, registrationId);
            } else if (intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED) != null) {
                String previous = GCMRegistrar.f(context);
                GCMRegistrar.setRegistrationId(context, "");
                d(context, previous);
            } else {
                b(context, intent.getStringExtra(GCMRegistrar.EXTRA_ERROR));
            }
        }
    }
}
