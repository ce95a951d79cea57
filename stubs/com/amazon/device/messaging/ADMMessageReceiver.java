// Stand-in for Amazon Device Messaging (push service, not rebuilt): the receiver of the push
// broadcasts, which hands each one to the service it was made with.
package com.amazon.device.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ADMMessageReceiver extends BroadcastReceiver {

    private final Class<? extends ADMMessageHandlerBase> serviceClass;

    public ADMMessageReceiver(Class<? extends ADMMessageHandlerBase> serviceClass) {
        this.serviceClass = serviceClass;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(intent).setClass(context, serviceClass));
    }
}
