/*
 * Fetches one page of events not yet uploaded. The constructor takes offset then limit, but the
 * DAO call passes limit first.
 */
package ad.analytics.data

import com.game.opsdk.analytic.core.database.AnalyticsEventEntity

class QueryUnuploadedEventsPage(
    private val store: AnalyticsStore,
    private val offset: Int,
    private val limit: Int
) {
    suspend operator fun invoke(): List<AnalyticsEventEntity> {
        return store.eventDao.getUnuploadedEventsPaged(limit, offset)
    }
}
