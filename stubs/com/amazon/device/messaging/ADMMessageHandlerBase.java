// Stand-in for Amazon Device Messaging (push service, not rebuilt): the base of the app's push
// service. It takes the intents ADMMessageReceiver hands on: a registration, an unregistration,
// an error, or a message.
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

public abstract class ADMMessageHandlerBase extends IntentService {

    protected ADMMessageHandlerBase(String name) {
        super(name);
    }

    protected abstract void onMessage(Intent intent);

    protected abstract void onRegistered(String registrationId);

    protected abstract void onRegistrationError(String error);

    protected abstract void onUnregistered(String registrationId);

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ADM.ACTION_RECEIVE.equals(intent.getAction())) {
            onMessage(intent);
        } else if (ADM.ACTION_REGISTRATION.equals(intent.getAction())) {
            if (intent.getStringExtra(ADM.EXTRA_REGISTRATION_ID) != null) {
                onRegistered(intent.getStringExtra(ADM.EXTRA_REGISTRATION_ID));
            } else if (intent.hasExtra(ADM.EXTRA_UNREGISTERED)) {
                onUnregistered(intent.getStringExtra(ADM.EXTRA_UNREGISTERED));
            } else {
                onRegistrationError(intent.getStringExtra(ADM.EXTRA_ERROR));
            }
        }
    }
}
