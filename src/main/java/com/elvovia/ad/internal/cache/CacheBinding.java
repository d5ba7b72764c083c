package com.elvovia.ad.internal.cache;

import com.elvovia.ad.internal.hub.global.CacheBindingListener;
import com.elvovia.ad.internal.hub.global.GlobalEventHub;

/** Ties a cache store to the hub whose record listeners hear about its refreshes. */
public final class CacheBinding implements CacheBindingListener {

	public final GlobalEventHub eventHub;
	public final CacheStore cacheStore;

	public CacheBinding(GlobalEventHub eventHub, CacheStore cacheStore) {
		this.eventHub = eventHub;
		this.cacheStore = cacheStore;
	}

}
