package com.sothree.umano.push;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

/**
 * This receiver only forwards, to GCMIntentService in this package rather than the library's
 * default of GCMIntentService in the package root.
 */
public class GCMReceiver extends GCMBroadcastReceiver {

    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        return GCMIntentService.class.getName();
    }
}
