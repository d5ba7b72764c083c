package ad.analytics.events

import ad.analytics.config.GsonProvider
import ad.analytics.data.AnalyticsStore
import ad.analytics.data.InsertEventJob
import ad.analytics.model.AnalyticsEventRecord
import ad.analytics.model.EventStatus
import com.game.opsdk.analytic.core.database.AnalyticsEventEntity
import com.game.opsdk.utils.log.OpLogUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.ConcurrentHashMap

class EventStorage(
    val repository: AnalyticsStore,
    private val enabled: Boolean,
    private val maxCacheSize: Int,
    private val maxRetryCount: Int
) {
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
                eventParamsJson = GsonProvider.gson.toJson(event.event.eventParams),
                eventPropertyJson = GsonProvider.gson.toJson(event.event.eventProperty.toMap()),
                createdAt = event.createdAt,
                uploadStatus = event.uploadStatus.value,
                retryCount = event.retryCount,
                lastUploadTime = event.lastUploadTime,
                version = 2,
                maxRetries = event.maxRetries,
                attemptCount = event.retryCount,
                appInfoFingerprint = event.appInfoFingerprint
            )
            withContext(Dispatchers.IO) {
                InsertEventJob(
                    repository = storage.repository,
                    entity = entity
                )()
            }
        }

        fun logStorageError(e: Exception) {
            OpLogUtil.e("Storage error: ${e.message}")
        }
    }

    private val events = ConcurrentHashMap<String, AnalyticsEventRecord>()

    suspend fun storeEvent(event: AnalyticsEventRecord) {
        withContext(Dispatchers.IO) {
            insertEvent(this@EventStorage, event)
        }
        OpLogUtil.d("StorageManager", "storeEvent: ${event.event.eventName} id=${event.eventId}")
    }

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
                EventStatus.FAILED_NON_RETRYABLE -> eventsToCache += event
                // Retryable events that have reached maxRetries are removed from the cache instead
                // of being re-added. Other statuses leave the cache untouched.
                EventStatus.FAILED_RETRYABLE -> {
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
        eventsToCache.forEach { event ->
            this@EventStorage.events[event.eventId] = event
        }
    }
}
