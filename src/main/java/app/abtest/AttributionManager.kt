/*
 * Keeps registered attribution providers keyed by string and chooses which one becomes current.
 * initPreferredOrFallback uses reflection to check whether the preferred SDK class can be loaded,
 * then calls initProvider. It confirms success by comparing currentProvider with the registered
 * provider, and on any failure it moves on to the other type. initProvider gives initCallback to
 * the provider before initializing it and marks it current afterwards. getAttributionData and
 * logEvent then work through the AppsFlyer provider, and notifyAttributionReceived forwards data
 * to attributionCallback.
 */
package app.abtest

import app.ad.AttributionCallbackRelay
import app.ad.UserAttribution
import com.appsflyer.AppsFlyerLib
import com.game.opsdk.utils.log.OpLogUtil

// ==================== 归因管理器 ====================

/**
 * 归因 SDK 管理器
 *
 * 功能特性：
 * - 支持多 SDK 并存（AppsFlyer、Adjust 等）
 * - 统一接口调用不同 SDK 的方法
 */
class AttributionManager private constructor() {
    /**
     * registerProvider only stores under the key "appsflyer", and lookups use
     * AttributionSdkType.value, so a type finds a provider only when its value equals that key.
     */
    val providers = mutableMapOf<String, AttributionChannelBase>()
    var currentProvider: AttributionChannelBase? = null
    // 归因数据回调
    var attributionCallback: ((Map<String, Any?>) -> Unit)? = null
    var initCallback: AttributionCallbackRelay? = null
    /**
     * Set once by whichever init method runs first and never reset afterwards, so it records the
     * earliest start.
     */
    var initStartTime: Long? = null

    companion object {
        @Volatile
        private var INSTANCE: AttributionManager? = null

        fun getInstance(): AttributionManager {
            // Double-checked locking: the volatile read skips the lock once INSTANCE is set, and
            // the second check inside synchronized stops two threads from each building an
            // instance.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: AttributionManager().also { INSTANCE = it }
            }
        }
    }

    /**
     * 注册归因提供者
     */
    fun registerProvider(provider: AppsFlyerAttributionProvider) {
        // Because the key is fixed, a second registration replaces the first.
        providers["appsflyer"] = provider
        OpLogUtil.d("AttributionManager", "Registered attribution provider: AppsFlyer")
    }

    /**
     * 安全初始化指定的归因 SDK
     * 如果指定的 SDK 不可用，会尝试其他可用的 SDK
     *
     * @param preferredType 首选的 SDK 类型
     * @param appKey SDK 的 App Key
     * @param appToken SDK 的 App Token（可选）
     * @param debug 是否开启 Logcat 日志输出
     * @param customUserId 自定义用户 ID（可选）
     * @return 成功初始化的 SDK 类型，失败返回 null
     */
    fun initPreferredOrFallback(
        preferredType: AttributionSdkType,
        appKey: String,
        appToken: String?,
        debug: Boolean,
        customUserId: String?
    ): AttributionSdkType? {
        // 记录初始化开始时间
        if (initStartTime == null) {
            initStartTime = System.currentTimeMillis()
            OpLogUtil.d("AttributionManager", "Attribution SDK safe initialization started at: $initStartTime")
        }

        // 首先尝试初始化首选的 SDK（通过反射检查 SDK 类是否存在）
        val isPreferredAvailable = when (preferredType) {
            AttributionSdkType.APPSFLYER -> try {
                Class.forName("com.appsflyer.AppsFlyerLib")
                true
            } catch (e: ClassNotFoundException) {
                false
            } catch (e: Exception) {
                OpLogUtil.e("SdkDetector", "Error checking AppsFlyer availability", e)
                false
            }
            AttributionSdkType.ADJUST -> try {
                Class.forName("com.adjust.sdk.Adjust")
                true
            } catch (e: ClassNotFoundException) {
                false
            } catch (e: Exception) {
                OpLogUtil.e("SdkDetector", "Error checking Adjust availability", e)
                false
            }
        }

        if (isPreferredAvailable) {
            try {
                initProvider(preferredType, appKey, appToken, debug, customUserId)
                // initProvider returns silently when the SDK or the provider is missing, so this
                // check turns those cases into an exception that sends control to the fallback
                // loop.
                check(currentProvider != null && currentProvider === providers[preferredType.value]) {
                    "Provider for '${preferredType.displayName}' was not initialized"
                }
                return preferredType
            } catch (e: Exception) {
                OpLogUtil.w("AttributionManager", "Failed to initialize preferred SDK '${preferredType.displayName}', trying alternatives", e)
            }
        } else {
            OpLogUtil.w("AttributionManager", "Preferred SDK '${preferredType.displayName}' not available, trying alternatives")
        }

        // 如果首选 SDK 不可用，尝试其他 SDK
        val allSdkTypes = AttributionSdkType.values()
        // With two constants, this loop tries at most one alternative. Example: preferred ADJUST
        // with no Adjust class goes straight here and tries APPSFLYER without the custom user ID.
        for (sdkType in allSdkTypes) {
            if (sdkType == preferredType) continue // 跳过已尝试的首选 SDK

            try {
                OpLogUtil.d("AttributionManager", "Trying alternative SDK: ${sdkType.displayName}")
                // Alternatives are initialized without the custom user ID. The first one whose
                // provider becomes current is the result.
                initProvider(sdkType, appKey, appToken, debug, null)
                check(currentProvider != null && currentProvider === providers[sdkType.value]) {
                    "Provider for '${sdkType.displayName}' was not initialized"
                }
                return sdkType
            } catch (e: Exception) {
                OpLogUtil.w("AttributionManager", "Failed to initialize alternative SDK '${sdkType.displayName}'", e)
                continue
            }
        }

        // 所有 SDK 都无法初始化
        OpLogUtil.e("AttributionManager", "No attribution SDK could be initialized")
        // Reached only when the preferred type and every alternative either threw or failed the
        // check.
        return null
    }

    /**
     * 初始化指定的归因提供者
     *
     * @param type 归因 SDK 类型
     * @param appKey AppsFlyer 平台申请的开发者密钥
     * @param appToken Adjust 平台申请的开发者密钥
     * @param debug 是否开启 Logcat 日志输出
     * @param customUserId 自定义用户 ID（可选）
     */
    fun initProvider(
        type: AttributionSdkType,
        appKey: String,
        appToken: String?,
        debug: Boolean,
        customUserId: String?
    ) {
        // 记录初始化开始时间
        if (initStartTime == null) {
            initStartTime = System.currentTimeMillis()
            OpLogUtil.d("AttributionManager", "Attribution SDK initialization started at: $initStartTime")
        }

        // 检查目标 SDK 是否可用
        val isAvailable = when (type) {
            AttributionSdkType.APPSFLYER -> try {
                Class.forName("com.appsflyer.AppsFlyerLib")
                true
            } catch (e: ClassNotFoundException) {
                false
            } catch (e: Exception) {
                OpLogUtil.e("SdkDetector", "Error checking AppsFlyer availability", e)
                false
            }
            AttributionSdkType.ADJUST -> try {
                Class.forName("com.adjust.sdk.Adjust")
                true
            } catch (e: ClassNotFoundException) {
                false
            } catch (e: Exception) {
                OpLogUtil.e("SdkDetector", "Error checking Adjust availability", e)
                false
            }
        }

        // An unavailable SDK is only logged; initCallback is not told, unlike the missing-provider
        // case below.
        if (!isAvailable) {
            val availableSdks = AttributionSdkType.values().map { it.displayName }
            val message = if (availableSdks.isNotEmpty()) {
                "SDK '${type.displayName}' is not available. Available SDKs: ${availableSdks.joinToString(", ")}"
            } else {
                "SDK '${type.displayName}' is not available. No attribution SDKs found."
            }
            OpLogUtil.e("AttributionManager", message)
            return
        }

        val provider = providers[type.value]
        if (provider == null) {
            val message = "Attribution provider not found: ${type.displayName}"
            OpLogUtil.w("AttributionManager", message)
            initCallback?.onAttributionInitFailed(message)
            return
        }

        try {
            // A provider of any other class fails this cast, and the ClassCastException is caught
            // below, which leaves currentProvider unchanged.
            val appsFlyerProvider = provider as AppsFlyerAttributionProvider
            // Set before initialize because the provider's failure path only reports when its
            // callback is non-null.
            appsFlyerProvider.callback = initCallback
            appsFlyerProvider.initialize(appKey, debug, customUserId)
            // Reached whenever initialize returns, since the provider handles its own errors.
            currentProvider = provider
            OpLogUtil.d("AttributionManager", "Initialized attribution provider: ${type.displayName}")
        } catch (e: Exception) {
            OpLogUtil.e("AttributionManager", "Failed to initialize attribution provider: ${type.displayName}", e)
            // As in the provider, initCallback is only a gate here; the message goes to
            // UserAttribution.initListener.
            initCallback?.let {
                UserAttribution.initListener?.onAttributionInitFailed(e.message ?: "Unknown error")
            }
        }
    }


    /**
     * 获取归因数据
     *
     * @return 归因数据 Map，包含 SDK 特定字段
     */
    fun getAttributionData(): Map<String, Any?>? {
        if (currentProvider == null) {
            OpLogUtil.w("AttributionManager", "No attribution provider initialized")
            return null
        }

        // Casts whatever provider is current; the returned data comes from the companion field,
        // not from this instance.
        val provider = currentProvider as AppsFlyerAttributionProvider
        if (!provider.initialized) {
            OpLogUtil.w("AttributionManager", "Attribution provider not initialized: AppsFlyer")
            return null
        }

        return try {
            val data = if (!provider.initialized) {
                OpLogUtil.w("AppsFlyerProvider", "AppsFlyer not initialized")
                null
            } else {
                AppsFlyerAttributionProvider.attributionData
            }
            if (data != null) {
                OpLogUtil.d("AttributionManager", "Got attribution data from AppsFlyer")
                data
            } else {
                OpLogUtil.w("AttributionManager", "No valid attribution data from AppsFlyer")
                null
            }
        } catch (e: Exception) {
            OpLogUtil.e("AttributionManager", "Failed to get attribution data from AppsFlyer", e)
            null
        }
    }

    /**
     * 触发归因数据回调
     */
    fun notifyAttributionReceived(conversionDataMap: Map<String, Any?>) {
        OpLogUtil.d("AttributionManager", "Notifying attribution data received, consume_time: ${conversionDataMap}ms")
        // Does nothing when no attributionCallback has been set.
        attributionCallback?.invoke(conversionDataMap)
    }

    fun logEvent(eventName: String, properties: Map<String, Any?>?) {
        // Sends to every registered provider, not only currentProvider, and skips providers that
        // are not initialized; each provider's exception is caught, so the remaining providers
        // still run.
        providers.forEach { (_, provider) ->
            try {
                val appsFlyerProvider = provider as AppsFlyerAttributionProvider
                if (!appsFlyerProvider.initialized) {
                    OpLogUtil.w("AppsFlyerProvider", "AppsFlyer not initialized")
                } else {
                    // properties is cast to the Map<String, Any> type that AppsFlyerLib.logEvent
                    // takes; a null map passes through as null.
                    AppsFlyerLib.getInstance().logEvent(
                        appsFlyerProvider.appContext, eventName, properties as Map<String, Any>?
                    )
                }
            } catch (e: Exception) {
                OpLogUtil.e("AttributionManager", "Failed to destroy provider AppsFlyer", e)
            }
        }
    }
}
