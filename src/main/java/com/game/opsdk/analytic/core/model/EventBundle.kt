package com.game.opsdk.analytic.core.model

/** 一次上报的事件包：事件、用户属性、设备与应用信息。 */
data class EventBundle(
    val bundleId: String,
    val events: List<AnalyticsEvent>,
    val userProperties: Map<String, Any?>?,
    val uuid: String,
    val duid: String,
    val deviceInfo: Map<String, Any>?,
    val appInfo: Map<String, Any?>?,
    val timestamp: Long
)
