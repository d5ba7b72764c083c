/*
 * Defines the Room row for one queued analytics event: its payload, upload and retry counters, and
 * an optional fingerprint pointing at an app_info_snapshots row. canRetry and isExpired only read
 * these stored fields and never touch the database.
 */
package com.game.opsdk.analytic.core.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = DataConfig.TABLE_NAME)
data class AnalyticsEventEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    @ColumnInfo(index = true)//加索引
    val eventId: String, // 事件ID
    val eventName: String,
    val src: Int,
    val eventTimestamp: Long,
    val eventParams: String,
    val eventProperty: String,
    val createdAt: Long = System.currentTimeMillis(), // 创建时间

    val uploadStatus: Int = 0, // 上传状态
    val uploadAttempts: Int = 0, // 上传尝试次数
    val lastUploadTime: Long? = null, // 最后上传时间

    val priority: Int = 1, // 优先级
    val maxRetries: Int = 1, // 最大重试次数
    val retryCount: Int = 0, // 当前重试次数
    @ColumnInfo(index = true)
    val appInfoFingerprint: String? = null
) {
    // 仅状态为 3 或 4 且未达最大重试次数时可重试
    val canRetry: Boolean
        get() = retryCount < maxRetries && uploadStatus in listOf(3, 4)

    fun isExpired(): Boolean {
        // 24 * 3600 * 1000 = 86,400,000 ms, one day, which fits in an Int.
        val expiryTime = 24 * 3600 * 1000
        // The check is strictly greater, so a row exactly one day old is not yet expired.
        return System.currentTimeMillis() - createdAt > expiryTime
    }
}
