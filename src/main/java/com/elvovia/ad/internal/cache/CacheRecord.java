/*
 * Immutable pair of a cache id and a time, which RecordListener.onRecord receives.
 */
package com.elvovia.ad.internal.cache;

public final class CacheRecord {

	public final String id;
	/** Wall-clock time in milliseconds. */
	public final long time;

	public CacheRecord(String id, long time) {
		this.id = id;
		this.time = time;
	}

}
