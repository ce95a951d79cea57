/*
 * Android Service that exposes a single MyPlaylistSyncAdapter, held in a static field shared by
 * every instance of the service. onCreate builds the adapter at most once under a static lock, and
 * onBind returns that adapter's binder. This relies on Android calling onCreate before onBind,
 * since onBind reads the field without a null check.
 */
package com.sothree.umano.data;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.sothree.umano.UmanoApplication;

/**
 * Service that instantiates the playlist sync adapter once and returns its IBinder.
 */
public class SyncServiceMyPlaylist extends Service {
    private static final Object syncAdapterLock = new Object();
    private static MyPlaylistSyncAdapter syncAdapter = null;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("SyncServiceMyPlaylist", "SyncServiceMyPlaylist created");
        // The lock keeps two concurrently created service instances from each building an adapter.
        // Once the adapter is set, later onCreate calls reuse it.
        synchronized (syncAdapterLock) {
            if (syncAdapter == null) {
                syncAdapter = new MyPlaylistSyncAdapter((UmanoApplication)getApplication(),
                                                        true);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("SyncServiceMyPlaylist", "Service destroyed");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
