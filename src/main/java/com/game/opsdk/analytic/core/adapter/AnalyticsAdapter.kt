/*
 * Declares what each analytics backend must offer: one-time setup from an AdapterConfig, session
 * start and end, typed events, user identity and properties, flush and teardown.
 */
package com.game.opsdk.analytic.core.adapter

/**
 * 分析平台适配器（BISDK、Firebase、Meta）。
 */
interface AnalyticsAdapter {
    fun initialize(config: AdapterConfig)
    fun startSession(sessionId: String?)
    fun endSession()
    /**
     * The two-argument overload funnels into this one with type 102 after removing null values.
     */
    fun trackEvent(eventName: String, eventType: Int, eventParams: Map<String, Any>)

    /** 普通事件（类型 102），空值参数不上报。 */
    fun trackEvent(eventName: String, eventParams: Map<String, Any?>) = trackEvent(eventName, 102, eventParams.withoutNulls())
    fun setUserId(userId: String)
    fun setUserProperties(userProperties: Map<String, Any>)
    fun flush()
    fun destroy()
    fun isInitialized(): Boolean
}

/** 去掉值为 null 的参数。 */
fun Map<String, Any?>.withoutNulls(): Map<String, Any> = buildMap { this@withoutNulls.forEach { (k, v) -> if (v != null) put(k, v) } }
