/*
 * Tags the pending events in the queue with a version fingerprint and timestamp through a single
 * DAO call.
 */
package ad.analytics.data

/**
 * 版本识别类，使用该类对当前队列打上版本指纹标签。
 */
class PendingEventFingerprintTagger(
    private val database: AnalyticsStore,
    private val fingerprint: String,
    private val timestamp: Long
) {

    /**
     * 将队列中所有待处理事件打上版本指纹 [fingerprint]。
     * SQL：[AnalyticsEventDao.tagAllPendingWithFingerprint]
     */
    suspend fun tag() {
        database.eventDao.tagAllPendingWithFingerprint(fingerprint, timestamp)
    }
}
