package com.sun.apoc.policy.cfgtree;

import java.util.LinkedHashMap;
import java.util.Map;

class ConfigCacheMap extends LinkedHashMap {
	private final ConfigDataManager.ConfigCache configCache;
	
	/**
	 * With accessOrder true, reads move an entry to the end, so eviction drops the least recently
	 * used entry.
	 */
	ConfigCacheMap (ConfigDataManager.ConfigCache configCache, final int initialCapacity, final float loadFactor, final boolean accessOrder) {
		super(initialCapacity, loadFactor, accessOrder);
		this.configCache = configCache;
	}

	// Drops the eldest entry once the map grows beyond the cache's maximum size.
	protected boolean removeEldestEntry(Map.Entry eldest) {
		// The limit is read on every insertion, and at most one entry goes per put.
		return size() > configCache.mMaxEntries;
	}
}
