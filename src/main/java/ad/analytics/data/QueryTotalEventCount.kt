/*
 * Returns the total number of stored events, as counted by the event DAO.
 */
package ad.analytics.data

/**
 * 查询总事件数量 Job
 */
class QueryTotalEventCount(
    private val store: AnalyticsStore
) {
    suspend operator fun invoke(): Int {
        return store.eventDao.getTotalEventCount()
    }
}
