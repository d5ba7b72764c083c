package com.elvovia.ad.internal.cache;

import java.util.Map;

public final class CacheEntry {

	public final boolean inUse;
	/** Resources of this entry, by resource key. */
	public final Map<String, Object> resources;

	public CacheEntry(boolean inUse, Map<String, Object> resources) {
		this.inUse = inUse;
		this.resources = resources;
	}

}
