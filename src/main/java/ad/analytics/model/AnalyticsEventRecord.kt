/*
 * Holds one analytics event's upload state as an immutable value, and withStatus makes a changed
 * copy.
 */
package ad.analytics.model

import com.game.opsdk.analytic.core.model.AnalyticsEvent

/**
 * AnalyticsEventRecord.kt
 * 分析事件记录模型
 * 封装事件内容、优先级、上报状态与重试信息
 */

data class AnalyticsEventRecord(
    val eventId: String,
    val event: AnalyticsEvent,
    val appInfoFingerprint: String?,
    val priority: EventPriority,
    val uploadStatus: EventStatus,
    val retryCount: Int,
    val maxRetries: Int,
    val createdAt: Long,
    val lastUploadTime: Long?
) {
    /**
     * RETRYING adds one to retryCount, so 2 becomes 3, and SUCCESS sets lastUploadTime to now;
     * other statuses keep both fields.
     */
    fun withStatus(status: EventStatus): AnalyticsEventRecord = copy(
        uploadStatus = status,
        retryCount = if (status == EventStatus.RETRYING) retryCount + 1 else retryCount,
        lastUploadTime = if (status == EventStatus.SUCCESS) System.currentTimeMillis() else lastUploadTime
    )
}
