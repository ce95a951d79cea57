/*
 * Receives ADM callbacks and posts message and registration work as tasks to one background
 * HandlerThread, so the callbacks return quickly. Those tasks hand intents and tokens to
 * PushHelper. The worker looper is created in the constructor. onDestroy posts a WorkerQuitTask to
 * the same queue, so that task runs only after any tasks already queued.
 */
package com.sothree.umano.push;

import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import com.amazon.device.messaging.ADMMessageHandlerBase;

/**
 * IntentService responsible for handling ADM messages. All message contents are just passed to
 * PushHelper.
 */
public class ADMIntentService extends ADMMessageHandlerBase {
    
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    private final Looper mServiceLooper;
    
    public ADMIntentService() {
        super(SENDER_ID);
        HandlerThread thread = new HandlerThread("ExampleGCMIntentService:WorkerThread",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        // HandlerThread.getLooper waits until the started thread has prepared its looper, so
        // mServiceLooper is set before any callback can post to it.
        mServiceLooper = thread.getLooper();
    }

    @Override
    protected void onMessage(Intent intent) {
        new Handler(mServiceLooper).post(new AdmMessageTask(this, intent));
    }
    
    @Override
    protected void onRegistered(String registrationId) {
        new Handler(mServiceLooper).post(new AdmRegistrationTask(this, registrationId));
    }
    
    @Override
    protected void onRegistrationError(String error) {
        // Registration errors are only logged; nothing here retries.
        Log.i("ADMMessage handler", "ERROR: " + error);
    }
    
    @Override
    protected void onUnregistered(String registrationId) {}

    @Override
    public void onDestroy() {
        super.onDestroy();
        new Handler(mServiceLooper).post(new WorkerQuitTask(mServiceLooper));
    }
}
