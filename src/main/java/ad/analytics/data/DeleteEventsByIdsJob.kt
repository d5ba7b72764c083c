/*
 * Deletes the stored events whose IDs are in the given list, using the store's event DAO.
 */
package ad.analytics.data

/**
 * 删除指定 ID 的事件 Job
 */
class DeleteEventsByIdsJob(
    private val store: AnalyticsStore,
    private val eventIds: List<String>
) {
    suspend operator fun invoke() {
        store.eventDao.deleteByEventIds(eventIds)
    }
}
