/*
 * Gives Room access to the local analytics_events queue, which holds events until they are
 * uploaded. Rows come in through the insert methods. They are read oldest first and split by src
 * into a batch lane (102) and a real-time lane (101, 103). Their status is then moved by the
 * update queries. Every status update also adds one to uploadAttempts and stamps lastUploadTime.
 * retryCount changes only through the combined update, so the retryable and exceeded queries
 * depend on that method being called.
 */
package com.game.opsdk.analytic.core.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

/**
 * analytics_events 的 DAO，由 [AnalyticsEventDao_Impl] 实现。
 * 上传状态：0 待上传，2 成功，3 失败，4 重试中；src：101 系统，102 普通，103 广告。
 */
@Dao
interface AnalyticsEventDao {

    /**
     * With REPLACE, inserting a row whose key already exists overwrites it instead of failing; the
     * returned Long is the new row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(event: AnalyticsEventEntity): Long

    /**
     * Returns one row id per input event, in input order.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(events: List<AnalyticsEventEntity>): List<Long>

    @Delete
    suspend fun delete(event: AnalyticsEventEntity)

    @Update
    suspend fun update(event: AnalyticsEventEntity)

    @Update
    suspend fun updateAll(events: List<AnalyticsEventEntity>)

    /**
     * The uploadTime default is evaluated at call time. Calling this twice for one upload counts
     * two attempts.
     */
    @Query("UPDATE analytics_events SET uploadStatus = :status, uploadAttempts = uploadAttempts + 1, lastUploadTime = :uploadTime WHERE id = :id")
    suspend fun updateUploadStatus(id: Long, status: Int, uploadTime: Long = System.currentTimeMillis())

    @Query("UPDATE analytics_events SET uploadStatus = :status, uploadAttempts = uploadAttempts + 1, lastUploadTime = :uploadTime WHERE eventId = :eventId")
    suspend fun updateUploadStatusByEventId(eventId: String, status: Int, uploadTime: Long = System.currentTimeMillis())

    @Query("UPDATE analytics_events SET uploadStatus = :status, uploadAttempts = uploadAttempts + 1, lastUploadTime = :uploadTime WHERE eventId IN (:eventIds)")
    suspend fun updateUploadStatusByEventIds(eventIds: List<String>, status: Int, uploadTime: Long = System.currentTimeMillis())

    /**
     * The caller computes the new retryCount, so the increment happens outside SQL. The retryable
     * and exceeded queries compare this column with the row's own maxRetries column.
     */
    @Query("UPDATE analytics_events SET uploadStatus = :uploadStatus, retryCount = :newRetryCount, uploadAttempts = uploadAttempts + 1, lastUploadTime = :uploadTime WHERE eventId = :eventId")
    suspend fun updateUploadStatusAndRetryCountByEventId(eventId: String, uploadStatus: Int, newRetryCount: Int, uploadTime: Long = System.currentTimeMillis())

    @Query("UPDATE analytics_events SET uploadStatus = :status, uploadAttempts = uploadAttempts + 1, lastUploadTime = :uploadTime WHERE id IN (:ids)")
    suspend fun updateUploadStatusBatch(ids: List<Long>, status: Int, uploadTime: Long = System.currentTimeMillis())

    @Query("DELETE FROM analytics_events WHERE id IN (:ids)")
    suspend fun deleteByIds(ids: List<Long>)

    @Query("DELETE FROM analytics_events WHERE eventId = :eventId")
    suspend fun deleteByEventId(eventId: String)

    @Query("DELETE FROM analytics_events WHERE eventId IN (:eventIds)")
    suspend fun deleteByEventIds(eventIds: List<String>)

    /**
     * This age cleanup removes only rows already uploaded (status 2). Pending, failed and retrying
     * rows stay, however old they are.
     */
    @Query("DELETE FROM analytics_events WHERE createdAt < :cutoffTime AND uploadStatus = 2")
    suspend fun deleteOldUploadedEvents(cutoffTime: Long)

    /**
     * Removes rows by age alone, whatever their upload status, so events older than the cutoff are
     * dropped even if they were never sent.
     */
    @Query("DELETE FROM analytics_events WHERE createdAt < :cutoffTime")
    suspend fun deleteOlderThan(cutoffTime: Long)

    /**
     * Pending rows come in ascending priority, so a lower number is read first; ties are broken by
     * the oldest createdAt.
     */
    @Query("SELECT * FROM analytics_events WHERE uploadStatus = 0 ORDER BY priority ASC, createdAt ASC LIMIT :limit")
    suspend fun getUnuploadedEvents(limit: Int): List<AnalyticsEventEntity>

    /**
     * Uses the same order with OFFSET paging. For example, limit 50 with offset 100 returns the
     * third page.
     */
    @Query("SELECT * FROM analytics_events WHERE uploadStatus = 0 ORDER BY priority ASC, createdAt ASC LIMIT :limit OFFSET :offset")
    suspend fun getUnuploadedEventsPaged(limit: Int, offset: Int): List<AnalyticsEventEntity>

    /**
     * Batch lane: normal events only, oldest first, with priority ignored.
     */
    @Query("SELECT * FROM analytics_events WHERE uploadStatus = 0 AND src IN (102) ORDER BY createdAt ASC LIMIT :limit")
    suspend fun getUnuploadedBatchEvents(limit: Int): List<AnalyticsEventEntity>

    /**
     * Real-time lane: system and ad events, oldest first.
     */
    @Query("SELECT * FROM analytics_events WHERE uploadStatus = 0 AND src IN (101,103) ORDER BY createdAt ASC LIMIT :limit")
    suspend fun getUnuploadedRealTimeEvents(limit: Int): List<AnalyticsEventEntity>

    /**
     * Checks uploadAttempts rather than retryCount, and only status 3. With maxAttempts 3, a row
     * tried twice is returned and one tried three times is not.
     */
    @Query("SELECT * FROM analytics_events WHERE uploadStatus = 3 AND uploadAttempts < :maxAttempts ORDER BY createdAt ASC LIMIT :limit")
    suspend fun getFailedEvents(maxAttempts: Int, limit: Int): List<AnalyticsEventEntity>

    /**
     * Returns failed or retrying rows still under their per-row limit, least recently tried first.
     * retryCount 2 with maxRetries 3 qualifies; 3 with 3 does not.
     */
    @Query("SELECT * FROM analytics_events WHERE uploadStatus IN (3, 4) AND retryCount < maxRetries ORDER BY lastUploadTime ASC, createdAt ASC LIMIT :limit")
    suspend fun getRetryableEvents(limit: Int): List<AnalyticsEventEntity>

    @Query("SELECT * FROM analytics_events WHERE uploadStatus IN (3, 4) AND retryCount < maxRetries ORDER BY lastUploadTime ASC, createdAt ASC LIMIT :limit OFFSET :offset")
    suspend fun getRetryableEventsPaged(limit: Int, offset: Int): List<AnalyticsEventEntity>

    @Query("SELECT * FROM analytics_events WHERE uploadStatus IN (3, 4) AND retryCount < maxRetries AND src IN (102) ORDER BY lastUploadTime ASC, createdAt ASC LIMIT :limit")
    suspend fun getRetryableBatchEvents(limit: Int): List<AnalyticsEventEntity>

    @Query("SELECT * FROM analytics_events WHERE uploadStatus IN (3, 4) AND retryCount < maxRetries AND src IN (101,103) ORDER BY lastUploadTime ASC, createdAt ASC LIMIT :limit")
    suspend fun getRetryableRealTimeEvents(limit: Int): List<AnalyticsEventEntity>

    /**
     * The complement of the retryable set: status 3 or 4 with retryCount at or above maxRetries.
     */
    @Query("SELECT * FROM analytics_events WHERE uploadStatus IN (3, 4) AND retryCount >= maxRetries ORDER BY lastUploadTime ASC, createdAt ASC LIMIT :limit")
    suspend fun getExceededRetryEvents(limit: Int): List<AnalyticsEventEntity>

    @Query("SELECT * FROM analytics_events WHERE uploadStatus IN (3, 4) AND retryCount >= maxRetries ORDER BY lastUploadTime ASC, createdAt ASC LIMIT :limit OFFSET :offset")
    suspend fun getExceededRetryEventsPaged(limit: Int, offset: Int): List<AnalyticsEventEntity>

    @Query("SELECT * FROM analytics_events WHERE uploadStatus IN (3, 4) AND retryCount >= maxRetries AND src IN (102) ORDER BY lastUploadTime ASC, createdAt ASC LIMIT :limit")
    suspend fun getExceededRetryBatchEvents(limit: Int): List<AnalyticsEventEntity>

    @Query("SELECT * FROM analytics_events WHERE uploadStatus IN (3, 4) AND retryCount >= maxRetries AND src IN (101,103) ORDER BY lastUploadTime ASC, createdAt ASC LIMIT :limit")
    suspend fun getExceededRetryRealTimeEvents(limit: Int): List<AnalyticsEventEntity>

    @Query("SELECT * FROM analytics_events WHERE id = :id")
    suspend fun getById(id: Long): AnalyticsEventEntity?

    @Query("SELECT * FROM analytics_events ORDER BY createdAt DESC")
    fun getAllEvents(): Flow<List<AnalyticsEventEntity>>

    @Query("SELECT * FROM analytics_events WHERE src = :src ORDER BY createdAt DESC")
    suspend fun getEventsBySrc(src: Int): List<AnalyticsEventEntity>

    @Query("SELECT COUNT(*) FROM analytics_events")
    suspend fun getTotalEventCount(): Int

    @Query("SELECT COUNT(*) FROM analytics_events WHERE uploadStatus = 0")
    suspend fun getPendingEventCount(): Int

    /**
     * Counts every row not yet delivered: pending, failed and retrying.
     */
    @Query("SELECT COUNT(*) FROM analytics_events WHERE uploadStatus IN (0, 3, 4)")
    suspend fun getOutstandingUploadEventCount(): Int

    /**
     * Counts only pending rows, so failed or retrying batch events are left out.
     */
    @Query("SELECT COUNT(*) FROM analytics_events WHERE uploadStatus = 0 AND src IN (102)")
    suspend fun getBatchEventCount(): Int

    @Query("SELECT COUNT(*) FROM analytics_events WHERE uploadStatus = 0 AND src IN (101,103)")
    suspend fun getRealTimeEventCount(): Int

    /**
     * Tags only undelivered rows created before upgradeTime that have no fingerprint yet. Rows
     * already tagged keep their fingerprint on later runs.
     */
    @Query("UPDATE analytics_events SET appInfoFingerprint = :fingerprint WHERE uploadStatus IN (0, 3, 4) AND (appInfoFingerprint IS NULL OR appInfoFingerprint = '') AND createdAt < :upgradeTime")
    suspend fun tagAllPendingWithFingerprint(fingerprint: String, upgradeTime: Long)
}
