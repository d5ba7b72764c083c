/*
 * Callback that receives one CacheRecord per call to onRecord.
 */
package com.elvovia.ad.internal.hub.global;

import com.elvovia.ad.internal.cache.CacheRecord;

public interface RecordListener {

	void onRecord(CacheRecord record);

}
