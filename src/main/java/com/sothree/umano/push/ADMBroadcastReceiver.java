package com.sothree.umano.push;

import com.amazon.device.messaging.ADMMessageReceiver;

/**
 * This receiver only forwards. All message handling happens in ADMIntentService.
 */
public class ADMBroadcastReceiver extends ADMMessageReceiver {

    /*
     * This Receiver will be contacted by ADM to deliver ADM messages to our application.
     */
    public ADMBroadcastReceiver() {
        /*
         * Sets the class name of the service to use to handle ADM messages.
         */
        super(ADMIntentService.class);
    }
}
