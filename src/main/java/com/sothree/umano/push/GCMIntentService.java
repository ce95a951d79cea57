/*
 * Handles GCM callbacks by posting message and registration work to a background HandlerThread
 * created in the constructor; task objects there pass the data to PushHelper. Method b only logs
 * the error id it receives, c queues a GcmRegistrationTask with the id it gets, and d does
 * nothing. onDestroy posts a WorkerQuitTask to the same looper, so it runs after any tasks already
 * queued.
 */
package com.sothree.umano.push;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

/**
 * IntentService responsible for handling GCM messages. All message contents are just passed
 * to PushHelper.
 */
public class GCMIntentService extends GCMBaseIntentService {
    
    private final Looper serviceLooper;
    
	public GCMIntentService() {
	    super("YOUR_GCM_SENDER_ID");
	    HandlerThread thread = new HandlerThread("ExampleGCMIntentService:WorkerThread",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        // getLooper blocks until the started thread has its looper ready, so serviceLooper is set
        // before any callback arrives.
        serviceLooper = thread.getLooper();
	}
	
    @Override
    protected void b(Context c, String errorId) {
        Log.e("GCMBaseIntentService", "Error occured: " + errorId);
    }

    @Override
    protected void onMessage(Context c, Intent m) {
        // The callback's own Context is captured and used later on the worker thread.
        new Handler(serviceLooper).post(new GcmMessageTask(this, c, m));
    }

    @Override
    protected void c(Context c, String registrationId) {        
        new Handler(serviceLooper).post(new GcmRegistrationTask(this, registrationId));
    }
    @Override
    protected void d(Context c, String errorId) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        new Handler(serviceLooper).post(new WorkerQuitTask(serviceLooper));
    }
}
