/*
 * Deletes stored events older than a retention window measured in days.
 */
package ad.analytics.data

/**
 * 删除旧事件 Job
 */
class DeleteOldEventsJob(
    private val daysToKeep: Int,
    private val store: AnalyticsStore
) {
    suspend operator fun invoke() {
        // Example: daysToKeep = 7 subtracts 604,800,000 ms from the current time.
        val cutoffTime = System.currentTimeMillis() - (daysToKeep * 24 * 60 * 60 * 1000L)
        store.eventDao.deleteOlderThan(cutoffTime)
    }
}
