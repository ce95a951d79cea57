package com.sothree.umano.util;

final class ListenCountCache extends android.support.v4.g.f {
	ListenCountCache(int maxSize) {
		super(maxSize);
	}

	/**
	 * Returns 0 for every key, through createDefaultCount.
	 */
	@Override
	protected Object b(Object key) {
		return createDefaultCount((String) key);
	}

	protected Integer createDefaultCount(String name) {
		return 0;
	}
}
