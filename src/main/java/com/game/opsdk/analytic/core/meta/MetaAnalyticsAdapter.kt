/*
 * Sends analytics events, session markers and a user ID to Meta App Events through the Facebook
 * SDK. A caller must pass a Context via setContext and then call initialize, which configures the
 * SDK and creates the AppEventsLogger. Each reporting method checks the initialized flag and
 * returns early until initialize has succeeded. For each event, sanitizeEventName cleans the name,
 * and toBundle with putEventParam caps the parameter count and maps values to Bundle types. User
 * properties are only converted to strings and kept in a synchronized map; destroy clears that
 * map, the user ID and the stored context.
 */
package com.game.opsdk.analytic.core.meta

import android.content.Context
import android.os.Bundle

import com.facebook.FacebookSdk
import com.facebook.LoggingBehavior
import com.facebook.appevents.AppEventsLogger
import com.game.opsdk.analytic.core.adapter.AdapterConfig
import com.game.opsdk.analytic.core.adapter.AnalyticsAdapter
import com.game.opsdk.utils.log.OpLogUtil

/**
 * Meta (Facebook) App Events 适配器
 *
 * [setUserProperties] 不写入 Meta，仅缓存在内存中。
 *
 * 需在 initialize 之前调用 {@link #setContext(Context)}。
 */
class MetaAnalyticsAdapter : AnalyticsAdapter {
    /**
     * This is assigned only in a successful initialize. Every method that uses it checks
     * initialized first, so it is not read before assignment.
     */
    private lateinit var logger: AppEventsLogger
    private var initialized = false
    /**
     * destroy clears this, so a later initialize needs setContext to be called again.
     */
    private var context: Context? = null

    /** 缓存的用户属性 */
    private val pendingUserProperties = LinkedHashMap<String, String>()

    /**
     * 设置上下文（在 initialize 之前调用）
     */
    fun setContext(context: Context) {
        this.context = context
    }

    override fun initialize(config: AdapterConfig) {
        try {
            // Without a context the method stops here with initialized false, and every later
            // reporting call is skipped.
            val appContext = context ?: run {
                OpLogUtil.e(
                    TAG,
                    "Context 为空，无法初始化 Meta App Events，请先调用 setContext()"
                )
                initialized = false
                return
            }
            // The logger is built from the application-level context rather than whatever Context
            // was passed to setContext.
            val safeContext = appContext.applicationContext

            // These Facebook SDK switches are set before the logger is created.
            FacebookSdk.setAutoInitEnabled(true)
            FacebookSdk.fullyInitialize()
            FacebookSdk.setAdvertiserIDCollectionEnabled(true)

            logger = AppEventsLogger.newLogger(safeContext)

            if (config.enableDebug) {
                OpLogUtil.d(TAG, "已启用 Meta App Events 调试模式")
                FacebookSdk.setIsDebugEnabled(true)
                FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS)
            }

            // This is set only after every step above has succeeded. An exception from any of them
            // lands in the catch and leaves the flag false.
            initialized = true
            OpLogUtil.d(TAG, "Meta App Events 初始化成功")
        } catch (e: Exception) {
            OpLogUtil.e(TAG, "Meta App Events 初始化失败", e)
            initialized = false
        }
    }

    override fun setUserId(userId: String) {
        if (!initialized) {
            OpLogUtil.w(TAG, "Meta App Events 未初始化，跳过 setUserId")
            return
        }
        try {
            AppEventsLogger.setUserID(userId)
            OpLogUtil.d(TAG, "Meta App Events 用户 ID 已设置")
        } catch (e: Exception) {
            OpLogUtil.e(TAG, "设置 Meta 用户 ID 失败", e)
        }
    }

    /**
     * 仅缓存，不单独上报 Meta。
     */
    override fun setUserProperties(userProperties: Map<String, Any>) {
        if (!initialized) {
            OpLogUtil.w(TAG, "Meta App Events 未初始化，跳过 setUserProperties")
            return
        }
        // Values become strings: 3 becomes "3", true becomes "true", and other objects use
        // toString.
        val normalized = LinkedHashMap<String, String>()
        userProperties.forEach { (k, v) ->
            normalized[k] = when (v) {
                is String -> v
                is Number -> v.toString()
                is Boolean -> if (v) "true" else "false"
                else -> v.toString()
            }
        }
        // The lock is shared with destroy, which clears the same map. putAll overwrites repeated
        // keys, so setting level=3 and then level=4 leaves level=4.
        synchronized(pendingUserProperties) {
            pendingUserProperties.putAll(normalized)
        }
        OpLogUtil.d(TAG, "Meta 用户属性已缓存，待后续事件合并，keys=${normalized.keys}")
    }

    override fun startSession(sessionId: String?) {
        if (!initialized) {
            OpLogUtil.w(TAG, "Meta App Events 未初始化，跳过 startSession")
            return
        }
        try {
            val bundle = Bundle()
            if (!sessionId.isNullOrEmpty()) {
                // A null or empty id sends the event without session_id. A longer id is cut to its
                // first 100 characters.
                bundle.putString("session_id", sessionId.take(100))
            }
            // The name app_session_start is already valid, so sanitizeEventName returns it
            // unchanged.
            logger.logEvent(sanitizeEventName("app_session_start"), bundle)
            OpLogUtil.d(TAG, "Meta 会话开始已记录 sessionId=$sessionId")
        } catch (e: Exception) {
            OpLogUtil.e(TAG, "记录 Meta 会话开始失败", e)
        }
    }

    override fun endSession() {
        if (!initialized) {
            OpLogUtil.w(TAG, "Meta App Events 未初始化，跳过 endSession")
            return
        }
        try {
            val bundle = Bundle()
            logger.logEvent(sanitizeEventName("app_session_end"), bundle)
            OpLogUtil.d(TAG, "Meta 会话结束已记录")
        } catch (e: Exception) {
            OpLogUtil.e(TAG, "记录 Meta 会话结束失败", e)
        }
    }

    override fun trackEvent(eventName: String, src: Int, eventParams: Map<String, Any>) {
        if (!initialized) {
            OpLogUtil.w(TAG, "Meta App Events 未初始化，跳过事件: $eventName")
            return
        }
        OpLogUtil.d(
            TAG,
            "正在上报 Meta 事件: $eventName (src=$src) 参数个数=${eventParams.size}"
        )
        try {
            // The conversion runs inside the try, so a failure in either conversion or logging is
            // caught and only logged.
            val bundle = toBundle(eventParams)
            logger.logEvent(sanitizeEventName(eventName), bundle)
            OpLogUtil.d(
                TAG,
                "Meta 事件已上报: $eventName (src=$src) 参数个数=${bundle.size()}"
            )
        } catch (e: Exception) {
            OpLogUtil.e(TAG, "Meta 事件上报失败: $eventName", e)
        }
    }

    override fun isInitialized(): Boolean = initialized

    override fun destroy() {
        OpLogUtil.d(TAG, "正在销毁 Meta 适配器")
        try {
            // Errors from clearing the user ID are ignored so that the rest of the teardown still
            // runs.
            AppEventsLogger.clearUserID()
        } catch (_: Exception) {
        }
        synchronized(pendingUserProperties) {
            pendingUserProperties.clear()
        }
        // destroy skips the initialized check, so it can run at any time. After it, reporting
        // methods are skipped until initialize succeeds again.
        initialized = false
        context = null
    }

    override fun flush() {
        if (!initialized) {
            OpLogUtil.w(TAG, "Meta App Events 未初始化，跳过 flush")
            return
        }
        try {
            logger.flush()
            OpLogUtil.d(TAG, "已调用 Meta AppEventsLogger.flush()")
        } catch (e: Exception) {
            OpLogUtil.e(TAG, "Meta flush 失败", e)
        }
    }

    /**
     * 将事件参数写入 Bundle，超出上限的参数被忽略。
     */
    fun toBundle(
        eventParams: Map<String, Any>,
    ): Bundle {
        val bundle = Bundle()
        var used = 0
        for ((key, value) in eventParams) {
            // Only the first 25 entries in the map's iteration order are written. With 30
            // parameters, the last 5 are skipped.
            if (used >= MAX_CUSTOM_MARKETING_PARAMS) continue
            putEventParam(bundle, key, value)
            used++
        }
        return bundle
    }

    /**
     * 将 eventParam 的值写入 Bundle。
     * Float 按 Double 写入，Boolean 按 1/0 写入，其他类型写入字符串。
     */
    fun putEventParam(bundle: Bundle, key: String, value: Any) {
        // Every parameter, including its value, is logged at debug level before it is written.
        OpLogUtil.d(
            TAG,
            "事件参数 key=$key Kotlin类型=${value::class.simpleName} JVM类型=${value.javaClass.name} value=$value"
        )
        // Int and Long keep their own Bundle types. Short, Byte and any other type not listed is
        // stored as its toString text.
        when (value) {
            is String -> bundle.putString(key, value)
            is Int -> bundle.putInt(key, value)
            is Long -> bundle.putLong(key, value)
            is Double -> bundle.putDouble(key, value)
            is Float -> bundle.putDouble(key, value.toDouble())
            is Boolean -> bundle.putInt(key, if (value) 1 else 0)
            else -> bundle.putString(key, value.toString())
        }
    }

    /**
     * Worked examples: "level up!" becomes "level_up_" and then "level_up" after edge underscores
     * are trimmed. "!!" trims to empty and becomes custom_event, and "a" is below the minimum
     * length and becomes "a_e".
     */
    fun sanitizeEventName(raw: String): String {
        val trimmed = raw.take(MAX_EVENT_NAME_LEN)
        val sb = StringBuilder(trimmed.length.coerceAtLeast(1))
        for (c in trimmed) {
            when {
                // isLetterOrDigit accepts any Unicode letter or digit, so non-Latin letters are
                // kept as they are.
                c.isLetterOrDigit() || c == '_' -> sb.append(c)
                c == ' ' -> sb.append('_')
                else -> sb.append('_')
            }
        }
        var s = sb.toString().trim('_')
        if (s.isEmpty()) s = "custom_event"
        if (s.length < MIN_EVENT_NAME_LEN) {
            s += "_e"
        }
        return s.take(MAX_EVENT_NAME_LEN)
    }

    companion object {
        private const val TAG = "MetaAnalyticsAdapter"
        /** 单个事件写入的参数上限，其余参数被忽略 */
        private const val MAX_CUSTOM_MARKETING_PARAMS = 25
        /** 事件名最大长度 */
        private const val MAX_EVENT_NAME_LEN = 40
        /**
         * A name shorter than this after cleaning gets the _e suffix.
         */
        private const val MIN_EVENT_NAME_LEN = 2
    }
}
