package com.sothree.umano.data;

class AvailabilityComparator implements Comparable<String> {

	final DataManager owner;

	AvailabilityComparator(DataManager owner) {
		this.owner = owner;
	}

	@Override
	public int compareTo(String clipId)
	{
		// Returns 0, which removeItem treats as a match, when there is no clip, the clip was
		// listened to (also as recorded in the sync queue), or there is no sync manager.
		Clip clip = owner.getClip(clipId);
		if (owner.syncManager == null 
				|| owner.syncManager.isListened(clip)
				|| clip == null
				|| clip.isListened()) {
			return 0;
		} else {
			return 1;
		}
	}
}
