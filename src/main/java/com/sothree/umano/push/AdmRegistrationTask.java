package com.sothree.umano.push;

import com.sothree.umano.UmanoApplication;

/**
 * Runnable run on the ADM worker thread that sends a new registration id to PushHelper as the
 * device token. It casts the service's application to UmanoApplication.
 */
class AdmRegistrationTask implements Runnable {

    final ADMIntentService service;
    final String registrationId;
    
    AdmRegistrationTask(ADMIntentService s, String ri) {
        service = s;
        registrationId = ri;
    }
    @Override
    public void run() {
        PushHelper.updateDeviceToken((UmanoApplication) service.getApplication(), registrationId);
    }
}
