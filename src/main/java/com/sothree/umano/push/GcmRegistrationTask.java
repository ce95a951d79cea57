package com.sothree.umano.push;

import com.sothree.umano.UmanoApplication;

/**
 * Runnable executed on the GCM worker thread that sends the registration id to PushHelper as the
 * device token. It casts the service's application to UmanoApplication.
 */
class GcmRegistrationTask implements Runnable {

    final GCMIntentService service;
    final String registrationId;
    
    GcmRegistrationTask(GCMIntentService s, String ri) {
        service = s;
        registrationId = ri;
    }
    @Override
    public void run() {
        PushHelper.updateDeviceToken((UmanoApplication) service.getApplication(), registrationId);
    }
}
