package com.elvovia.ad.internal.hub.global;

/** Registered in {@link GlobalEventHub#sessions}; the hub sends session events to it. */
public interface SessionListener {
}
