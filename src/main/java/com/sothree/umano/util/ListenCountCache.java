/*
 * Bounded LRU cache of counts in which looking up an absent key creates, stores and returns zero
 * instead of null.
 */
package com.sothree.umano.util;

final class ListenCountCache extends android.support.v4.util.LruCache {
	ListenCountCache(int maxSize) {
		super(maxSize);
	}

	@Override
	protected Object create(Object key) {
		return createDefaultCount((String) key);
	}

	protected Integer createDefaultCount(String name) {
		return 0;
	}
}
