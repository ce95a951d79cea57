// Stand-in for the GCM client library (push service, not rebuilt): the receiver the manifest
// declares for the push broadcasts. It hands each one to the app's push service: the service this
// package declares that extends GCMBaseIntentService (the library's default,
// <package>.GCMIntentService, is not where this app keeps it).
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String serviceClassName = getGCMIntentServiceClassName(context);
        if (serviceClassName != null) {
            context.startService(new Intent(intent).setClassName(context, serviceClassName));
        }
    }

    protected String getGCMIntentServiceClassName(Context context) {
        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SERVICES);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        for (ServiceInfo service : info.services == null ? new ServiceInfo[0] : info.services) {
            try {
                Class<?> serviceClass = Class.forName(service.name, false, context.getClassLoader());
                if (GCMBaseIntentService.class.isAssignableFrom(serviceClass)) {
                    return service.name;
                }
            } catch (ClassNotFoundException e) {
                // not a class of this build
            }
        }
        return null;
    }
}
