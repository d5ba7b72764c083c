package com.game.opsdk.analytic.core.model

import java.util.UUID

/**
 * 一条分析事件：[src] 为事件类型（101 系统、102 普通、103 广告、104 GRT）。
 */
data class AnalyticsEvent(
    val eventId: String = UUID.randomUUID().toString(),
    val eventName: String,
    val src: Int,
    val eventTimestamp: Long,
    val eventParams: Map<String, Any>,
    val eventProperty: EventProperty
)
