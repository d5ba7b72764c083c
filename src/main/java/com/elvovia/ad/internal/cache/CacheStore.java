package com.elvovia.ad.internal.cache;

import com.elvovia.ad.internal.util.ItemCollection;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** Callers synchronize on the store while they read or change it. */
public final class CacheStore {

	public final ItemCollection<CacheEntry> entries = new ItemCollection<>();
	public final Storage storage = new Storage();

	public static final class Storage {

		/** Stored resources, by resource key. */
		public final Map<String, Object> items = new HashMap<>();

		/** Drops every stored item whose key is not in {@code keys}. */
		public void retainKeys(Set<?> keys) {
			items.keySet().retainAll(keys);
		}

	}

}
