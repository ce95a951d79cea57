// Stand-in for the GCM client library (push service, not rebuilt): the receiver for the push
// broadcasts. It hands each one to the app's push service, <package>.GCMIntentService unless a
// subclass names another in getGCMIntentServiceClassName, as the library does.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(intent).setClassName(context, getGCMIntentServiceClassName(context)));
    }

    protected String getGCMIntentServiceClassName(Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }
}
