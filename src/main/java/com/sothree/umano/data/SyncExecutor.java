/*
 * On each sync queue change, waits under owner.lock until the owner is no longer suspended, then
 * starts a PutDataOnDiskTask with the sync manager.
 */
package com.sothree.umano.data;

class SyncExecutor implements ClipActionQueueListener {

	final DataManager owner;

	SyncExecutor(DataManager owner) {
		this.owner = owner;
	}

	@Override
	public void onQueueChanged() {
		synchronized (owner.lock) {
			//first, block if clip store is suspended
			while (owner.suspended) {
				try {
					owner.lock.wait();
				} catch (InterruptedException e) {}
			}

			new PutDataOnDiskTask(owner.database).execute(owner.syncManager);
		}	
	}
}
