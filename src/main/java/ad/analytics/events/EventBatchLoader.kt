/*
 * Builds an upload batch from stored events by reading three queries in order (high, normal, then
 * low priority) until the limit is met. The prioritized flag picks which family of three queries
 * is used. Each query is read in offset pages. A shared seen set and a fixed excluded set drop IDs
 * that were already taken or are held elsewhere. The JSON columns of each kept row are parsed back
 * into an event record.
 */
package ad.analytics.events

import com.game.opsdk.analytic.core.database.AnalyticsEventEntity
import com.game.opsdk.analytic.core.model.AnalyticsEvent
import com.game.opsdk.analytic.core.model.EventProperty
import ad.analytics.config.GsonProvider
import ad.analytics.model.AnalyticsEventRecord
import ad.analytics.model.EventPriority
import ad.analytics.model.EventStatus

/**
 * Loads stored events page by page, skipping IDs that are excluded or already collected.
 */
class EventBatchLoader(
    private val initialIds: Set<String>,
    private val repository: EventStorage,
    private val prioritized: Boolean,
    private val limit: Int
) {
    suspend fun load(): List<AnalyticsEventRecord> {
        // Excluded IDs are the caller's IDs plus the keys already in repository.events. The set is
        // fixed once, before any query runs.
        val excluded = (initialIds + repository.events.keys).toSet()
        val batch = mutableListOf<AnalyticsEventRecord>()
        // The seen set is shared by all three queries, so an event returned by more than one of
        // them is added only the first time.
        val seen = mutableSetOf<String>()
        // Each query reads at most 40 pages of 200 rows, which is at most 8,000 rows per query.
        val pageSize = 200
        val maxPages = 40

        if (prioritized) {
            collectBatches(batch, limit, excluded, seen, pageSize, maxPages, repository::prioritizedHighQuery)
            collectBatches(batch, limit, excluded, seen, pageSize, maxPages, repository::prioritizedNormalQuery)
            collectBatches(batch, limit, excluded, seen, pageSize, maxPages, repository::prioritizedLowQuery)
        } else {
            collectBatches(batch, limit, excluded, seen, pageSize, maxPages, repository::normalHighQuery)
            collectBatches(batch, limit, excluded, seen, pageSize, maxPages, repository::normalNormalQuery)
            collectBatches(batch, limit, excluded, seen, pageSize, maxPages, repository::normalLowQuery)
        }

        return batch.take(limit)
    }

    private suspend fun collectBatches(
        batch: MutableList<AnalyticsEventRecord>,
        limit: Int,
        excludedIds: Set<String>,
        seen: MutableSet<String>,
        pageSize: Int,
        maxPages: Int,
        query: suspend (Int, Int) -> List<AnalyticsEventEntity>
    ) {
        var pages = 0
        var offset = 0
        // With a limit of 0, or a batch that is already full, this query is never run.
        if (batch.size >= limit || pages >= maxPages) return

        var page = query(pageSize, offset)
        while (page.isNotEmpty()) {
            // The offset counts every row read, including skipped ones, so the next page starts
            // after them; for example, two full pages give an offset of 400.
            offset += page.size
            pages += 1

            for (entity in page) {
                // This check runs before each row, so the batch never grows past the limit, even
                // partway through a page.
                if (batch.size >= limit) return
                val id = entity.eventId
                if (id in excludedIds || id in seen) continue
                seen.add(id)

                // A null column parses to null and falls back to an empty map. Malformed JSON
                // throws out of load, because nothing here catches it.
                val gson = GsonProvider.gson
                @Suppress("UNCHECKED_CAST")
                val paramsMap = gson.fromJson(entity.eventParams, Map::class.java) as? Map<String, Any> ?: emptyMap()

                @Suppress("UNCHECKED_CAST")
                val propMap = gson.fromJson(entity.eventProperty, Map::class.java) as? Map<String, Any> ?: emptyMap()

                // The text fields keep only String values, so a value stored as a number becomes
                // null. The session start time accepts any number; for example, the Double 1.7E12
                // becomes the Long 1700000000000.
                val eventProperty = EventProperty(
                    sesId = propMap["ses_id"] as? String,
                    sesNum = propMap["ses_num"] as? String,
                    sesEventNum = propMap["ses_event_num"] as? String,
                    abtestDyeingTag = propMap["abtest_dyeing_tag"] as? String,
                    userAbtest = propMap["user_abtest"] as? String,
                    adtestTag = propMap["adtest_tag"] as? String,
                    abtestGroupId = propMap["abtest_group_id"] as? String,
                    abtestAllTag = propMap["abtest_all_tag"] as? String,
                    network = propMap["network_status"] as? String,
                    localCountry = propMap["local_country"] as? String,
                    limitedTrack = propMap["limited_track"] as? String,
                    sesStartTimestamp = when (val v = propMap["ses_start_timestamp"]) {
                        is Long -> v
                        is Double -> v.toLong()
                        is Number -> v.toLong()
                        else -> null
                    }
                )

                val event = AnalyticsEvent(
                    eventId = entity.eventId,
                    eventName = entity.eventName,
                    src = entity.src,
                    eventTimestamp = entity.eventTimestamp,
                    eventParams = paramsMap,
                    eventProperty = eventProperty
                )

                // Priority 1 maps to HIGH and every other value maps to NORMAL. A status code with
                // no matching EventStatus falls back to PENDING.
                batch.add(
                    AnalyticsEventRecord(
                        eventId = entity.eventId,
                        event = event,
                        appInfoFingerprint = entity.appInfoFingerprint,
                        priority = if (entity.priority == 1) EventPriority.HIGH else EventPriority.NORMAL,
                        uploadStatus = EventStatus.values().firstOrNull { it.code == entity.uploadStatus } ?: EventStatus.PENDING,
                        retryCount = entity.retryCount,
                        maxRetries = entity.maxRetries,
                        createdAt = entity.createdAt,
                        lastUploadTime = entity.lastUploadTime
                    )
                )
            }

            // A page shorter than 200 rows means the query has no more rows, so no further call is
            // made.
            if (page.size < pageSize) return
            if (batch.size >= limit || pages >= maxPages) return
            page = query(pageSize, offset)
        }
    }
}
