/*
 * Records whether a service binding is currently connected. The flag turns true when the service
 * connects and false when it disconnects. BaseActivity reads it to decide whether to bind again or
 * to unbind.
 */
package com.sothree.umano.activities;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public class ServiceBindingConnection implements ServiceConnection {
    private boolean bound;
    final BaseActivity activity;
    
    public ServiceBindingConnection(BaseActivity activity) {
        this.activity = activity;
        bound = false;
    }
    
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        bound = true;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        bound = false;
    }

    public boolean isBound() {
        return bound;
    }
}
