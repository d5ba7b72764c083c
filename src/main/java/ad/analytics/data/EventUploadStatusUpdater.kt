package ad.analytics.data

import ad.analytics.model.EventStatus

class EventUploadStatusUpdater(private val pendingEvents: LinkedHashMap<String, Int>, private val sourceDatabase: AnalyticsStore) {

    suspend fun update() {
        // Each event gets status RETRYING plus its own retry count, in insertion order.
        pendingEvents.forEach { (eventId, newRetryCount) ->
            sourceDatabase.eventDao.updateUploadStatusAndRetryCountByEventId(
                eventId = eventId,
                uploadStatus = EventStatus.RETRYING.code,
                newRetryCount = newRetryCount
            )
        }
    }
}
