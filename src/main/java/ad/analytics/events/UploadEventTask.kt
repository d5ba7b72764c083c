/*
 * Inserts one event record through EventStorage.insertEvent.
 */
package ad.analytics.events

import ad.analytics.events.EventStorage.Companion.logStorageError
import ad.analytics.model.AnalyticsEventRecord

/**
 * Persists an incoming event, logging any failure.
 */
class UploadEventTask(
    private val repository: EventStorage,
    private val event: AnalyticsEventRecord
) {
    suspend fun run() {
        // Failures go to logStorageError and are not rethrown, so run completes normally either
        // way.
        try {
            repository.insertEvent(event)
        } catch (e: Exception) {
            logStorageError(e)
        }
    }
}
