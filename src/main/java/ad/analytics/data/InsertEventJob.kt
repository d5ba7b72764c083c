/*
 * Inserts one analytics event through the store's event DAO and returns the Long that the DAO's
 * insert yields.
 */
package ad.analytics.data

import com.game.opsdk.analytic.core.database.AnalyticsEventEntity

/**
 * 插入事件 Job
 */
class InsertEventJob(
    private val store: AnalyticsStore,
    private val event: AnalyticsEventEntity
) {
    suspend operator fun invoke(): Long {
        return store.eventDao.insert(event)
    }
}
