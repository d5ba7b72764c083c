/*
 * Reads one page of events that the DAO reports as past their retry limit. The DAO takes limit
 * before offset.
 */
package ad.analytics.data

import com.game.opsdk.analytic.core.database.AnalyticsEventEntity

/**
 * 分页查询超过重试限制的事件 Job
 */
class QueryExceededRetryEventsPage(
    private val store: AnalyticsStore,
    private val offset: Int,
    private val limit: Int
) {
    suspend operator fun invoke(): List<AnalyticsEventEntity> {
        return store.eventDao.getExceededRetryEventsPaged(limit, offset)
    }
}
