/*
 * Upload states with their stored integer codes; no state uses 1, and value returns code.
 */
package ad.analytics.model

/**
 * 事件上报状态，[code] 即 analytics_events.uploadStatus 列的值。
 */
enum class EventStatus(val code: Int) {
    PENDING(0),
    SUCCESS(2),
    FAILED(3),
    RETRYING(4),
    FAILED_RETRYABLE(5),
    FAILED_NON_RETRYABLE(6);

    val value: Int get() = code
}
