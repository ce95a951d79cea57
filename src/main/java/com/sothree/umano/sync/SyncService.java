/*
 * Hosts a SyncAdapter and hands its binder to the sync framework through onBind.
 */
package com.sothree.umano.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class SyncService extends Service {
	/**
	 * Guards creation of the static adapter so the process keeps one instance however often the
	 * service is recreated.
	 */
	private static final Object lock = new Object();
    private static SyncAdapter syncAdapter = null;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("SyncService", "Service created");
        synchronized (lock) {
            if (syncAdapter == null) {
                syncAdapter = new SyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("SyncService", "Service destroyed");
    }

    
	@Override
	public IBinder onBind(Intent intent) {
		// The service lifecycle runs onCreate before onBind, so the adapter is already set here.
		return syncAdapter.getSyncAdapterBinder();
	}
}
