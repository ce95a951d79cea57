/*
 * Called with true after a sleep timer is set or updated, and with false after it is cleared.
 */
package com.sothree.umano.dialog;

public interface SleepTimerCallback {

    public void onSleepTimerChanged(boolean started);
}
