package ad.analytics.data

class EventUploadStatusUpdater(private val pendingEvents: LinkedHashMap<String, Int>, private val sourceDatabase: AnalyticsStore) {

    suspend fun update() {
        // Each event gets status 4 plus its own retry count, in insertion order.
        pendingEvents.forEach { (eventId, newRetryCount) ->
            sourceDatabase.eventDao.updateUploadStatusAndRetryCountByEventId(
                eventId = eventId,
                uploadStatus = 4,
                newRetryCount = newRetryCount
            )
        }
    }
}
