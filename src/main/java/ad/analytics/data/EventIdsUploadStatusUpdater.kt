/*
 * Passes the event id list and one status to the DAO's bulk status update.
 */
package ad.analytics.data

class EventIdsUploadStatusUpdater(private val database: AnalyticsStore, private val eventIds: ArrayList<String>, private val status: Int) {

    suspend fun update() {
        database.eventDao.updateUploadStatusByEventIds(eventIds, status)
    }
}
