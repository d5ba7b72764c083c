package com.elvovia.ad.internal.hub.global;

/** Registered in {@link GlobalEventHub#cacheBindings}; the hub refreshes its cache. */
public interface CacheBindingListener {
}
