/*
 * Fetches one page of retryable events. The constructor takes offset then limit, but the DAO call
 * passes limit first.
 */
package ad.analytics.data

import com.game.opsdk.analytic.core.database.AnalyticsEventEntity

class QueryRetryableEventsPage(
    private val store: AnalyticsStore,
    private val offset: Int,
    private val limit: Int
) {
    suspend operator fun invoke(): List<AnalyticsEventEntity> {
        return store.eventDao.getRetryableEventsPaged(limit, offset)
    }
}
