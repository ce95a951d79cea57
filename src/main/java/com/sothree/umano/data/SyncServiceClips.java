/*
 * Android service that hosts one ClipsSyncAdapter, kept in a static field so every instance of the
 * service shares it. The adapter is created on first onCreate, and onBind hands its binder to the
 * caller.
 */
package com.sothree.umano.data;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class SyncServiceClips extends Service {
	private static final String TAG = "SyncServiceClips";

	private static final Object syncLock = new Object();
	private static ClipsSyncAdapter syncAdapter = null;

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "SyncServiceClips created");
		// The static lock ensures that concurrent creation still builds only one adapter.
		synchronized (syncLock) {
			if (syncAdapter == null)
				syncAdapter = new ClipsSyncAdapter(getApplicationContext(), true);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "Service destroyed");
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Depends on onCreate having set the adapter, which Android runs before onBind.
		return syncAdapter.getSyncAdapterBinder();
	}
}
