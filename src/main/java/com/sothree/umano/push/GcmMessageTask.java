package com.sothree.umano.push;

import android.content.Context;
import android.content.Intent;

/**
 * Runnable executed on the GCM worker thread. It passes one message intent to PushHelper with the
 * Context captured from the onMessage callback, not the application context.
 */
class GcmMessageTask implements Runnable {
    
    final GCMIntentService service;
    final Context context;
    final Intent intent;
    
    GcmMessageTask(GCMIntentService s, Context c, Intent i) {
        service = s;
        context = c;
        intent = i;
    }

    @Override
    public void run() {
        PushHelper.handleMessage(context, intent);
    }
}
