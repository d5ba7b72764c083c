/*
 * Keeps analytics event records in two places: an in-memory cache map keyed by event id, and the
 * database behind repository. Records are converted to entities with JSON-encoded params and
 * written through an insert job on the IO dispatcher. Loading, stats, status updates and cleanup
 * each hand this storage or its repository to a job or task object. drainEvents takes records out
 * of the cache for upload. cacheEvents then puts retryable failures back and drops finished ones,
 * trimming the map to maxCacheSize. Paged queries come as two sets of three, with the same queries
 * in opposite order.
 */
package ad.analytics.events

import ad.analytics.config.GsonProvider
import ad.analytics.data.AnalyticsStore
import ad.analytics.data.DeleteOldEventsJob
import ad.analytics.data.InsertEventJob
import ad.analytics.data.QueryExceededRetryEventsPage
import ad.analytics.data.QueryRetryableEventsPage
import ad.analytics.data.QueryUnuploadedEventsPage
import ad.analytics.model.AnalyticsEventRecord
import ad.analytics.model.EventStatus
import com.game.opsdk.analytic.core.database.AnalyticsEventEntity
import com.game.opsdk.utils.log.OpLogUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.ConcurrentHashMap

/**
 * enabled gates only cacheEvents; drainEvents and the database methods ignore it. maxCacheSize
 * bounds only what cacheEvents adds, and databaseRetentionDays is passed straight to the delete
 * job.
 */
class EventStorage(
    val repository: AnalyticsStore,
    private val enabled: Boolean,
    private val maxCacheSize: Int,
    private val databaseRetentionDays: Int
) {
    /**
     * insertEvent lives in the companion and takes the storage as a parameter; both the member
     * insertEvent and storeEvent call this one.
     */
    companion object {
        suspend fun insertEvent(
            storage: EventStorage,
            event: AnalyticsEventRecord
        ) {
            // attemptCount is filled from retryCount, so both columns start equal. Params and
            // properties are stored as JSON strings.
            val entity = AnalyticsEventEntity(
                eventId = event.eventId,
                eventName = event.event.eventName,
                src = event.event.src,
                eventTimestamp = event.event.eventTimestamp,
                eventParams = GsonProvider.gson.toJson(event.event.eventParams),
                eventProperty = GsonProvider.gson.toJson(event.event.eventProperty.toMap()),
                createdAt = event.createdAt,
                uploadStatus = event.uploadStatus.value,
                retryCount = event.retryCount,
                lastUploadTime = event.lastUploadTime,
                maxRetries = event.maxRetries,
                uploadAttempts = event.retryCount,
                appInfoFingerprint = event.appInfoFingerprint
            )
            // The insert job runs on the IO dispatcher; storeEvent wraps this in a second IO
            // context, which adds no further switch.
            withContext(Dispatchers.IO) {
                InsertEventJob(
                    store = storage.repository,
                    event = entity
                )()
            }
        }

        /**
         * Logs only the exception message, not the throwable, so the stack trace is lost.
         */
        fun logStorageError(e: Exception) {
            OpLogUtil.e("Storage error: ${e.message}")
        }
    }

    /**
     * The map's weakly consistent iterators let drainEvents and cacheEvents scan it while other
     * threads change it, without ConcurrentModificationException.
     */
    val events = ConcurrentHashMap<String, AnalyticsEventRecord>()

    /** 内存缓存，即 [events]。 */
    val memoryCache: ConcurrentHashMap<String, AnalyticsEventRecord> get() = events

    /**
     * Writes to the database only; it neither logs nor touches the memory cache.
     */
    suspend fun insertEvent(event: AnalyticsEventRecord) = insertEvent(this, event)

    /** 按优先级分页加载库中待上报事件，跳过 [exclude] 与缓存中已有的。 */
    suspend fun loadPendingEvents(exclude: Set<String>, prioritized: Boolean, limit: Int): List<AnalyticsEventRecord> =
        EventBatchLoader(exclude, this, prioritized, limit).load()

    suspend fun loadStats(): StorageStats = LoadCountsTask(this).load()

    /**
     * The id list is copied first, so later changes to the caller's list do not reach the task.
     */
    suspend fun updateStatus(status: EventStatus, eventIds: List<String>) = StatusUpdateTask(status, this, ArrayList(eventIds)).run()

    suspend fun updateStatusWithRetryCount(status: EventStatus, retryCounts: Map<String, Int>) = EventStatusUpdateJob(this, retryCounts)()

    /** 删除超过保留天数的事件。 */
    suspend fun cleanupExpiredEvents() = DeleteOldEventsJob(databaseRetentionDays, repository)()

    // 常规：新事件、可重试、超次；优先（上次上报成功）：超次、可重试、新事件
    suspend fun normalHighQuery(limit: Int, offset: Int) = QueryUnuploadedEventsPage(repository, offset, limit)()
    suspend fun normalNormalQuery(limit: Int, offset: Int) = QueryRetryableEventsPage(repository, offset, limit)()
    suspend fun normalLowQuery(limit: Int, offset: Int) = QueryExceededRetryEventsPage(repository, offset, limit)()
    /**
     * The prioritized set reuses the three normal page queries in reverse: normalHigh and
     * prioritizedLow both read unuploaded events, and normalLow and prioritizedHigh both read
     * events past their retry limit.
     */
    suspend fun prioritizedHighQuery(limit: Int, offset: Int) = QueryExceededRetryEventsPage(repository, offset, limit)()
    suspend fun prioritizedNormalQuery(limit: Int, offset: Int) = QueryRetryableEventsPage(repository, offset, limit)()
    suspend fun prioritizedLowQuery(limit: Int, offset: Int) = QueryUnuploadedEventsPage(repository, offset, limit)()

    /**
     * The memory cache is not touched here; only the database row is written, then logged.
     */
    suspend fun storeEvent(event: AnalyticsEventRecord) {
        withContext(Dispatchers.IO) {
            insertEvent(this@EventStorage, event)
        }
        OpLogUtil.d("StorageManager", "storeEvent: ${event.event.eventName} id=${event.eventId}")
    }

    /**
     * Selection follows the map's iteration order, not insertion order. A maxCount of 0 or less
     * breaks on the first non-excluded event and returns an empty list.
     */
    fun drainEvents(
        maxCount: Int,
        excludeEventIds: Set<String>
    ): ArrayList<AnalyticsEventRecord> {
        val result = ArrayList<AnalyticsEventRecord>()
        val selectedIds = ArrayList<String>()
        for (event in events.values) {
            // Excluded ids are skipped before the size check, so they never count toward maxCount.
            // Example: 5 cached, one excluded, maxCount 2 returns 2 events and leaves 3 cached.
            if (event.eventId in excludeEventIds) continue
            if (result.size >= maxCount) break
            result += event
            selectedIds += event.eventId
        }
        // Removal happens after the scan, so only the returned events leave the cache.
        selectedIds.forEach(events::remove)
        return result
    }

    fun cacheEvents(events: List<AnalyticsEventRecord>) {
        // When caching is disabled, nothing is cached and nothing is removed.
        if (!enabled || events.isEmpty()) return
        val eventsToCache = ArrayList<AnalyticsEventRecord>(events.size)
        val eventsToDelete = ArrayList<String>(events.size)
        events.forEach { event ->
            when (event.uploadStatus) {
                // Non-retryable failures are never re-cached.
                EventStatus.FAILED_NON_RETRYABLE -> eventsToDelete += event.eventId
                // Retryable events that have reached maxRetries are removed from the cache instead
                // of being re-added. Other statuses leave the cache untouched.
                EventStatus.FAILED_RETRYABLE -> {
                    // With maxRetries 3, retryCount 2 is cached again, while retryCount 3 is
                    // removed.
                    if (event.retryCount < event.maxRetries) {
                        eventsToCache += event
                    } else {
                        eventsToDelete += event.eventId
                    }
                }
                else -> Unit
            }
        }
        if (eventsToDelete.isNotEmpty()) {
            eventsToDelete.forEach(this@EventStorage.events::remove)
        }
        // Deletions above still apply when there is nothing to add, and the size trim is skipped.
        if (eventsToCache.isEmpty()) return
        // Drop existing entries so the cache stays within maxCacheSize
        val overflow = this@EventStorage.events.size + eventsToCache.size - maxCacheSize
        // Example: 98 cached, 5 to add, maxCacheSize 100 gives overflow 3, so 3 existing entries
        // are dropped in the map's iteration order.
        if (overflow > 0) {
            var removed = 0
            val iterator = this@EventStorage.events.entries.iterator()
            while (iterator.hasNext() && removed < overflow) {
                iterator.next()
                iterator.remove()
                removed++
            }
        }
        // Entries are put by eventId, replacing any cached record with the same id.
        eventsToCache.forEach { event ->
            this@EventStorage.events[event.eventId] = event
        }
    }
}
