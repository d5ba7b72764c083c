/*
 * Forwards analytics calls to Firebase Analytics. initialize reuses or creates the default
 * FirebaseApp from the application context, fetches FirebaseAnalytics and sets the initialized
 * flag. Every forwarding method checks that flag first and returns quietly when it is false, so
 * application must be assigned and initialize must succeed before anything reaches Firebase. Event
 * parameters are flattened to Bundle primitives, and ad_impression is reduced to currency and
 * value. destroy clears the flag and the application, so a later initialize needs application set
 * again.
 */
package app.analytic.context

import android.app.Application
import android.os.Bundle
import com.game.opsdk.analytic.core.adapter.AdapterConfig
import com.game.opsdk.analytic.core.adapter.AnalyticsAdapter
import com.game.opsdk.utils.DeviceUtils
import com.game.opsdk.utils.log.OpLogUtil
import com.google.firebase.Firebase
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.analytics

/**
 * Firebase Analytics 适配器
 * 
 * 职责：
 * 1. 管理 Firebase Analytics SDK 的初始化
 * 2. 实现事件上报、用户属性设置等功能
 * 3. 设置 Firebase 的会话超时
 */
class FirebaseAnalyticsAdapter : AnalyticsAdapter {
    /**
     * Assigned only on the success path of initialize; every reader checks initialized first,
     * because reading it before assignment throws UninitializedPropertyAccessException.
     */
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * Must be set by the caller before initialize; a null value makes initialize log and return
     * without starting Firebase.
     */
    var application: Application? = null

    private var initialized = false

    /**
     * Runs its steps in a fixed order and returns at the first failure with initialized left
     * false: require a context, reuse or create the default FirebaseApp, confirm at least one app
     * exists, then obtain FirebaseAnalytics. No exception escapes, because the outer catch covers
     * anything the inner ones miss.
     */
    override fun initialize(config: AdapterConfig) {
        try {
            val context = application
            if (context == null) {
                OpLogUtil.e("FirebaseAnalyticsAdapter", "Context is null, cannot initialize Firebase. Please call setContext() first.")
                initialized = false
                return
            }
            
            // 检查 Firebase 是否已经初始化
            try {
                // 尝试获取已存在的 FirebaseApp 实例
                val existingApp = FirebaseApp.getInstance()
                OpLogUtil.d("FirebaseAnalyticsAdapter", "Firebase already initialized: ${existingApp.name}")
            } catch (e: IllegalStateException) {
                // Firebase 未初始化
                OpLogUtil.d("FirebaseAnalyticsAdapter", "Firebase not initialized, initializing manually...")
                
                // 手动初始化 Firebase
                try {
                    // 使用 application context 初始化 Firebase
                    val app = FirebaseApp.initializeApp(context)
                    
                    // A null result ends initialization without any exception, so it needs its own
                    // return here.
                    if (app == null) {
                        // 在未正确应用 google-services 插件的情况下，可能返回 null
                        OpLogUtil.d("FirebaseAnalyticsAdapter", "Firebase initialization skipped: google-services plugin not applied or google-services.json missing")
                        initialized = false
                        return
                    }
                    
                    OpLogUtil.d("FirebaseAnalyticsAdapter", "Firebase initialized successfully: ${app.name}")
                } catch (e2: Exception) {
                    OpLogUtil.e("FirebaseAnalyticsAdapter", "Failed to initialize Firebase (可能阻塞超时)", e2)
                    initialized = false
                    return
                }
            }
            
            // 验证 Firebase 是否真正初始化成功
            try {
                // This runs after either branch above, so initialization only counts when getApps
                // reports a non-empty list.
                val apps = FirebaseApp.getApps(context)
                if (apps.isEmpty()) {
                    OpLogUtil.e("FirebaseAnalyticsAdapter", "No FirebaseApp instances found after initialization")
                    initialized = false
                    return
                }
            } catch (e: Exception) {
                OpLogUtil.e("FirebaseAnalyticsAdapter", "Failed to verify FirebaseApp instances", e)
                initialized = false
                return
            }
            
            // 获取 FirebaseAnalytics 实例（使用扩展属性方式）
            try {
                // 使用 Firebase 扩展属性获取 FirebaseAnalytics（在 Firebase 初始化后调用）
                firebaseAnalytics = Firebase.analytics
                
                OpLogUtil.d("FirebaseAnalyticsAdapter", "FirebaseAnalytics instance obtained successfully")
            } catch (e: IllegalStateException) {
                // Firebase 未初始化错误
                OpLogUtil.e("FirebaseAnalyticsAdapter", "Failed to get FirebaseAnalytics instance", e)
                initialized = false
                return
            } catch (e: Exception) {
                // 其他异常
                OpLogUtil.e("FirebaseAnalyticsAdapter", "Failed to get FirebaseAnalytics instance (可能阻塞超时)", e)
                initialized = false
                return
            }
            
            // Set before the Crashlytics call below because setCrashlyticsUserId goes through
            // setUserId, which would otherwise return early on the initialized check.
            initialized = true

            OpLogUtil.d("FirebaseAnalyticsAdapter", "FirebaseAnalyticsAdapter initialized successfully")
            // A blank UUID skips both the Analytics and the Crashlytics user ID.
            setCrashlyticsUserId(DeviceUtils.getUuid())
        } catch (e: Exception) {
            OpLogUtil.e("FirebaseAnalyticsAdapter", "Failed to initialize FirebaseAnalyticsAdapter", e)
            initialized = false
        }
    }

    override fun startSession(sessionId: String?) {
        if (!initialized) {
            OpLogUtil.w("FirebaseAnalyticsAdapter", "Adapter not initialized")
            return
        }
        
        // The session ID is only logged; the only call sent to Firebase is a timeout of 30 × 60 ×
        // 1000 = 1,800,000 ms.
        OpLogUtil.d("FirebaseAnalyticsAdapter", "Starting session on Firebase: $sessionId")
        
        // Firebase Analytics 会自动管理会话，这里只设置会话超时
        firebaseAnalytics.setSessionTimeoutDuration(30 * 60 * 1000L) // 30分钟
    }

    /**
     * Only logs; it leaves initialized unchanged, so later calls still go through.
     */
    override fun endSession() {
        if (!initialized) {
            OpLogUtil.w("FirebaseAnalyticsAdapter", "Adapter not initialized")
            return
        }
        
        OpLogUtil.d("FirebaseAnalyticsAdapter", "Ending session on Firebase")
        
        // Firebase Analytics 会自动结束会话
    }

    /**
     * Drops the event with a warning when not initialized; any exception while building or logging
     * is caught and logged, so a bad event never reaches the caller.
     */
    override fun trackEvent(eventName: String, priority: Int, eventParams: Map<String, Any>) {
        if (!initialized) {
            OpLogUtil.w("FirebaseAnalyticsAdapter", "firebase Adapter not initialized, skipping event: $eventName")
            return
        }
        
        try {
            // Two passes: normalizeParams keeps String, Number and Boolean values, then the when
            // below picks a typed put. Number types other than Int, Long, Double and Float fall to
            // the else branch, so a Short 3 is stored as the string "3".
            val normalizedParams = normalizeParams(eventParams)
            val bundle = Bundle()
            
            // 根据参数类型正确设置 Bundle 中的值
            normalizedParams.forEach { (key, value) ->
                when (value) {
                    is String -> bundle.putString(key, value)
                    is Int -> bundle.putInt(key, value)
                    is Long -> bundle.putLong(key, value)
                    is Double -> bundle.putDouble(key, value)
                    is Float -> bundle.putFloat(key, value)
                    is Boolean -> bundle.putBoolean(key, value)
                    else -> bundle.putString(key, value.toString())
                }
            }
            
            // 对于 ad_impression 事件只携带 currency 与 value 两个参数
            if (eventName != "ad_impression") {
                firebaseAnalytics.logEvent(eventName, bundle)
                OpLogUtil.d("FirebaseAnalyticsAdapter", "Firebase event logged: $eventName, params: $normalizedParams")
            } else {
                // 从 bundle 中取 currency/value，缺省时使用 USD / 0.0
                val currency = bundle.getString("currency") ?: "USD"
                val value = try {
                    bundle.getString("value")?.toDouble() ?: 0.0
                } catch (e: Exception) {
                    0.0
                }

                // A fresh Bundle is built so the ad_impression event carries only these two keys,
                // whatever else eventParams held.
                val impressionParams = Bundle().apply {
                    putString("currency", currency)
                    putDouble("value", value)
                }

                firebaseAnalytics.logEvent("ad_impression", impressionParams)
                OpLogUtil.d("FirebaseAnalyticsAdapter", "Firebase ad_impression event logged: currency=$currency, value=$value")
            }

        } catch (e: Exception) {
            OpLogUtil.e("FirebaseAnalyticsAdapter", "Failed to log event to Firebase: $eventName", e)
        }
    }
    
    /**
     * 归一化参数为基础类型，便于后续处理与序列化。
     * - String / 数值 / 布尔 直接保留
     * - 其他任意对象转为 toString
     */
    private fun normalizeParams(eventParams: Map<String, Any>): MutableMap<String, Any> {
        // Returns a new map and leaves eventParams untouched; an empty input gives an empty map,
        // and each entry is logged with its Kotlin and JVM type names.
        val normalized = mutableMapOf<String, Any>()
        eventParams.forEach { (key, value) ->
            OpLogUtil.d("FirebaseAnalyticsAdapter", "事件参数 key=$key kotlinType=${value::class.simpleName} jvmType=${value.javaClass.name} value=$value")
            when (value) {
                is String, is Number, is Boolean -> normalized[key] = value
                else -> normalized[key] = value.toString()
            }
        }
        return normalized
    }

    override fun setUserId(userId: String) {
        if (!initialized) {
            OpLogUtil.w("FirebaseAnalyticsAdapter", "Adapter not initialized")
            return
        }
        
        OpLogUtil.d("FirebaseAnalyticsAdapter", "Setting user ID to Firebase: $userId")
        firebaseAnalytics.setUserId(userId)
    }

    /**
     * Values are turned into strings first, then set one key at a time; a failure on one key is
     * swallowed without a log, so the remaining keys are still set.
     */
    override fun setUserProperties(userProperties: Map<String, Any>) {
        if (!initialized) {
            OpLogUtil.w("FirebaseAnalyticsAdapter", "Adapter not initialized")
            return
        }
        
        // Firebase Analytics 用户属性必须是字符串类型，其他类型需要转换
        val stringProperties = userProperties.mapValues { (_, value) ->
            when (value) {
                is String -> value
                is Number -> value.toString()
                is Boolean -> if (value) "true" else "false"
                else -> value.toString()
            }
        }
        
        stringProperties.forEach { (key, value) ->
            try {
                firebaseAnalytics.setUserProperty(key, value)
                OpLogUtil.d("FirebaseAnalyticsAdapter", "Firebase user property set: $key = $value")
            } catch (e: Exception) {
                // 忽略单个属性设置失败，继续设置其余属性
            }
        }
    }

    override fun flush() {
        if (!initialized) {
            OpLogUtil.w("FirebaseAnalyticsAdapter", "Adapter not initialized")
            return
        }
        
        OpLogUtil.d("FirebaseAnalyticsAdapter", "Flushing data to Firebase...")
        
        // Firebase Analytics 会自动管理数据上传
    }

    /**
     * Does not release firebaseAnalytics. Clearing initialized is what turns every other method
     * into a no-op afterwards, and initialize needs application assigned again because it is
     * nulled here.
     */
    override fun destroy() {
        OpLogUtil.d("FirebaseAnalyticsAdapter", "Destroying Firebase adapter")
        initialized = false
        application = null
    }

    override fun isInitialized(): Boolean {
        return initialized
    }

    /**
     * Sets the same ID on Analytics directly and on Crashlytics by reflection, so this compiles
     * without a Crashlytics dependency. When that class or its methods are absent, the exception
     * is caught and only an error naming the ID is logged.
     */
    private fun setCrashlyticsUserId(id: String) {
        if (id.isBlank()) return
        // 同步设置 Firebase Analytics 的用户 ID
        setUserId(id)
        try {
            // 通过反射调用 Crashlytics，未接入 Crashlytics 时进入 catch
            val crashlyticsClass = Class.forName("com.google.firebase.crashlytics.FirebaseCrashlytics")
            // getInstance is static, so it is invoked with a null receiver.
            val getInstance = crashlyticsClass.getMethod("getInstance")
            val crashlyticsInstance = getInstance.invoke(null)
            val setUserId = crashlyticsClass.getMethod("setUserId", String::class.java)
            setUserId.invoke(crashlyticsInstance, id)
            OpLogUtil.d("FirebaseAnalyticsAdapter", "Crashlytics userId set: $id")
        } catch (e: Exception) {
            OpLogUtil.e("FirebaseAnalyticsAdapter", "error : $id")
        }
    }
}
