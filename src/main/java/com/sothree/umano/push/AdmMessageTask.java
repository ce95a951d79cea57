package com.sothree.umano.push;

import android.content.Intent;

/**
 * Runnable run on the ADM worker thread that forwards one received intent to PushHelper, together
 * with the service's application context.
 */
class AdmMessageTask implements Runnable {
    
    final ADMIntentService service;
    final Intent intent;
    
    AdmMessageTask(ADMIntentService s, Intent i) {
        service = s;
        intent = i;
    }

    @Override
    public void run() {
        PushHelper.handleMessage(service.getApplicationContext(), intent);
    }
}
