/*
 * Holds one cache request id, set once at construction.
 */
package com.elvovia.ad.internal;

public final class CacheRequest {

	public final String id;

	public CacheRequest(String id) {
		this.id = id;
	}

}
