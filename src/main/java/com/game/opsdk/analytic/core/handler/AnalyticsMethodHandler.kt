/*
 * Routes named analytics calls, each with an optional parameter map, to OPAnalyticsSDK and turns
 * each outcome into a result map. handle picks a branch by method name. The tracking methods check
 * for params and a non-empty eventName, clean eventParams with normalizeEventParams, forward to
 * the matching OPAnalyticsSDK call and report success. Validation failures, unknown names and
 * thrown exceptions are logged and returned as maps with success false and an error text, so they
 * do not propagate. The handler holds no fields, so its calls need no particular order.
 */
package com.game.opsdk.analytic.core.handler

import android.app.Application

import com.game.opsdk.analytic.core.OPAnalyticsSDK
import com.game.opsdk.core.api.MethodHandler
import com.game.opsdk.utils.log.OpLogUtil

/**
 * 埋点模块方法处理器
 * 
 * 处理所有分析SDK相关的方法调用
 */
class AnalyticsMethodHandler : MethodHandler {
    
    override fun getModuleName(): String = "analytics"
    
    /**
     * Each name here has a matching branch in handle. A name added here without a branch falls
     * through to the unknown-method result.
     */
    override fun getSupportedMethods(): List<String> = listOf(
        "trackEvent", "setUserProperties", "trackAppsFlyerEvent",
        "trackFirebaseEvent", "trackPlatformEvents", "getCountry",
        "getLanguage", "getMediaSource", "destroy", "setSessionId",
        "openAppInStore", "trackAxonAndBiEvent"
    )
    
    fun setContext(context: Application) {
    }
    
    /**
     * Getter methods return a single-key map, such as country mapped to the SDK value, with no
     * success flag. Action methods return success true or false.
     */
    override fun handle(method: String, params: Map<String, Any?>?): Any? {
        return try {
            when (method) {
                "trackEvent" -> trackEvent(params)
                "trackAxonAndBiEvent" -> trackAxonAndBiEvent(params)
                "openAppInStore" -> {
                    OPAnalyticsSDK.openAppInGooglePlay()
                    mapOf("success" to true)
                }
                "setUserProperties" -> setUserProperties(params)
                "trackAppsFlyerEvent" -> trackAppsFlyerEvent(params)
                "trackFirebaseEvent" -> trackFirebaseEvent(params)
                "trackPlatformEvents" -> trackPlatformEvents(params)
                "getCountry" -> mapOf("country" to OPAnalyticsSDK.getCountry())
                "getLanguage" -> mapOf("language" to OPAnalyticsSDK.getLanguage())
                "getMediaSource" -> mapOf("mediaSource" to OPAnalyticsSDK.getMediaSource())
                "destroy" -> {
                    OPAnalyticsSDK.destroy()
                    mapOf("success" to true)
                }
                "setSessionId" -> {
                    OPAnalyticsSDK.setSessionId()
                    mapOf("success" to true)
                }
                else -> {
                    OpLogUtil.e("AnalyticsMethodHandler", "Unknown method: $method")
                    // The explicit return leaves handle at once with the failure map; the try
                    // block would yield the same map anyway.
                    return mapOf("success" to false, "error" to "Unknown method: $method")
                }
            }
        } catch (e: Exception) {
            OpLogUtil.e("AnalyticsMethodHandler", "Error handling method: $method", e)
            // Only the first 1000 characters of the message are returned, so a 1500-character
            // message is cut to 1000. A null message becomes Unknown error.
            val errorMessage = (e.message ?: "Unknown error").take(1000)
            mapOf("success" to false, "error" to errorMessage)
        }
    }

    /** 丢弃非 String 键与 null 值，并将值规整为基本类型或字符串 */
    fun normalizeEventParams(raw: Map<*, *>): Map<String, Any> {
        // Worked example: {"a" to 1, 5 to "x", "b" to null, "c" to BigDecimal 2.5, "d" to
        // listOf(1)} becomes {"a" to 1, "c" to 2.5, "d" to "[1]"}. The Int key 5 and the null
        // value are dropped.
        return raw.entries
            .mapNotNull { (k, v) ->
                val key = k as? String ?: return@mapNotNull null
                // String, Boolean, Int, Long, Float and Double pass through unchanged. Other
                // Number types such as Short or BigDecimal become Double, and lists, maps and
                // other objects become their toString text.
                val value: Any = when (v) {
                    null -> return@mapNotNull null
                    is String, is Boolean, is Int, is Long, is Float, is Double -> v
                    is Number -> v.toDouble()
                    else -> v.toString()
                }
                key to value
            }
            .toMap()
    }

    fun trackEvent(params: Map<String, Any?>?): Map<String, Any?> {
        if (params == null) {
            OpLogUtil.e("AnalyticsMethodHandler", "params is required for trackCustomEvent")
            return mapOf("success" to false, "error" to "params is required")
        }
        val eventName = params["eventName"] as? String
        if (eventName.isNullOrEmpty()) {
            OpLogUtil.e("AnalyticsMethodHandler", "eventName is required for trackCustomEvent")
            return mapOf("success" to false, "error" to "eventName is required")
        }

        // A missing eventParams entry, or one that is not a map, counts as no parameters rather
        // than an error, so the event is still sent with an empty map.
        val eventParams = (params["eventParams"] as? Map<*, *>)?.let { normalizeEventParams(it) }
            ?: emptyMap()


        OPAnalyticsSDK.trackEvent(eventName, eventParams)

        // success true only means the SDK call returned without throwing. It does not confirm that
        // the event was delivered.
        return mapOf("success" to true)

    }

    fun setUserProperties(params: Map<String, Any?>?): Map<String, Any?> {
        if (params == null) {
            OpLogUtil.e("AnalyticsMethodHandler", "params is required for setUserProperties")
            return mapOf("success" to false, "error" to "params is required")
        }

        // Unlike the event methods, properties are not passed through normalizeEventParams, so
        // values reach OPAnalyticsSDK as given. An empty map is rejected the same way as a missing
        // one.
        val userProperties = (params["userProperties"] as? Map<String, Any>)?.toMutableMap()
        if (userProperties.isNullOrEmpty()) {
            OpLogUtil.e("AnalyticsMethodHandler", "userProperties is required for setUserProperties")
            return mapOf("success" to false, "error" to "userProperties is required")
        }

        OPAnalyticsSDK.setUserProperties(userProperties)
        return mapOf("success" to true)
    }

    fun trackAppsFlyerEvent(params: Map<String, Any?>?): Map<String, Any?> {
        if (params == null) {
            OpLogUtil.e("AnalyticsMethodHandler", "params is required for TrackAppsFlyerEvent")
            return mapOf("success" to false, "error" to "params is required")
        }

        val eventName = params["eventName"] as? String
        if (eventName.isNullOrEmpty()) {
            OpLogUtil.e("AnalyticsMethodHandler", "eventName is required for TrackAppsFlyerEvent")
            return mapOf("success" to false, "error" to "eventName is required")
        }

        val eventParams = (params["eventParams"] as? Map<*, *>)?.let { normalizeEventParams(it) }
            ?: emptyMap()

        // This uses the same validation and normalisation as trackEvent; only the OPAnalyticsSDK
        // target differs.
        OPAnalyticsSDK.trackAppsFlyerEvent(eventName, eventParams)
        return mapOf("success" to true)
    }

    fun trackFirebaseEvent(params: Map<String, Any?>?): Map<String, Any?> {
        if (params == null) {
            OpLogUtil.e("AnalyticsMethodHandler", "params is required for TrackFirebaseEvent")
            return mapOf("success" to false, "error" to "params is required")
        }

        val eventName = params["eventName"] as? String
        if (eventName.isNullOrEmpty()) {
            OpLogUtil.e("AnalyticsMethodHandler", "eventName is required for TrackFirebaseEvent")
            return mapOf("success" to false, "error" to "eventName is required")
        }

        val eventParams = (params["eventParams"] as? Map<*, *>)?.let { normalizeEventParams(it) }
            ?: emptyMap()

        // Same checks as trackEvent, forwarded to the Firebase-specific SDK call.
        OPAnalyticsSDK.trackFirebaseEvent(eventName, eventParams)

        return mapOf("success" to true)
    }

    fun trackPlatformEvents(params: Map<String, Any?>?): Map<String, Any?> {
        if (params == null) {
            OpLogUtil.e("AnalyticsMethodHandler", "params is required for TrackPlatformEvents")
            return mapOf("success" to false, "error" to "params is required")
        }

        val eventName = params["eventName"] as? String
        if (eventName.isNullOrEmpty()) {
            OpLogUtil.e("AnalyticsMethodHandler", "eventName is required for TrackPlatformEvents")
            return mapOf("success" to false, "error" to "eventName is required")
        }

        val eventParams = (params["eventParams"] as? Map<*, *>)?.let { normalizeEventParams(it) }
            ?: emptyMap()

        // Same checks as trackEvent, forwarded to trackPlatformEvents.
        OPAnalyticsSDK.trackPlatformEvents(eventName, eventParams)

        return mapOf("success" to true)
    }

    /**
     * 经由 OPAnalyticsSDK.trackEvent 上报事件。
     */
    fun trackAxonAndBiEvent(params: Map<String, Any?>?): Map<String, Any?> {
        if (params == null) {
            OpLogUtil.e("AnalyticsMethodHandler", "params is required for trackAxonAndBiEvent")
            return mapOf("success" to false, "error" to "params is required")
        }
        val eventName = params["eventName"] as? String
        if (eventName.isNullOrEmpty()) {
            OpLogUtil.e("AnalyticsMethodHandler", "eventName is required for trackAxonAndBiEvent")
            return mapOf("success" to false, "error" to "eventName is required")
        }
        val eventParams = (params["eventParams"] as? Map<*, *>)?.let { normalizeEventParams(it) }
            ?: emptyMap()
        // Same checks and target as trackEvent, so both method names produce identical SDK calls.
        OPAnalyticsSDK.trackEvent(eventName, eventParams)
        return mapOf("success" to true)
    }
}
