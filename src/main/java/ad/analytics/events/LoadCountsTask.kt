/*
 * Reads the total event count and the count still awaiting upload, each on the IO dispatcher, and
 * returns both as StorageStats.
 */
package ad.analytics.events

import ad.analytics.data.QueryOutstandingUploadCount
import ad.analytics.data.QueryTotalEventCount
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetches the total and outstanding event counts.
 */
class LoadCountsTask(private val repository: EventStorage) {
    suspend fun load(): StorageStats {
        val total = withContext(Dispatchers.IO) {
            QueryTotalEventCount(repository.repository).invoke()
        }
        // The two counts are read one after the other, so an insert made in between can make them
        // disagree.
        val pending = withContext(Dispatchers.IO) {
            QueryOutstandingUploadCount(repository.repository).invoke()
        }
        return StorageStats(total, pending)
    }
}
