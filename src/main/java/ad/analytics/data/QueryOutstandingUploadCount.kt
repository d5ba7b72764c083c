/*
 * Returns the number of events that the event DAO reports as not yet uploaded.
 */
package ad.analytics.data

/**
 * 查询未上传事件数量 Job
 */
class QueryOutstandingUploadCount(
    private val store: AnalyticsStore
) {
    suspend operator fun invoke(): Int {
        return store.eventDao.getOutstandingUploadEventCount()
    }
}
