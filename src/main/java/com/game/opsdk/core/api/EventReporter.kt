package com.game.opsdk.core.api

/**
 * 事件上报接口。
 */
interface EventReporter {

    /** 内部事件上报 */
    fun reportEvent(eventName: String, eventParams: Map<String, Any?>)

    /** GRT 事件上报 */
    fun reportGrtEvent(eventName: String, eventParams: Map<String, Any>)

    /** 广告事件上报 */
    fun reportAdEvent(eventName: String, eventParams: Map<String, Any?>)

    /** 广告 AppsFlyer 事件跟踪 */
    fun trackAdAppsFlyerEvent(eventName: String, eventParams: Map<String, Any?> = emptyMap())

    /** 广告 Firebase 事件跟踪 */
    fun trackAdFirebaseEvent(eventName: String, eventParams: Map<String, Any?> = emptyMap())
}
