/*
 * Abstract Runnable carrying a cancel flag; cancel only sets it, and isCancelled reports it.
 */
package com.sothree.umano.util;

public abstract class CancelableRunnable implements Runnable {
	private boolean cancelled = false;
	
	public void cancel() {
		cancelled = true;
	};
	
	public boolean isCancelled() {
		return cancelled;
	}
}
