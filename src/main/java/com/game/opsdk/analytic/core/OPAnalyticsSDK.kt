/*
 * Acts as the single entry point for game analytics: one process-wide object sets up an adapter
 * manager, registers a BISDK adapter on the calling thread and Firebase and Meta adapters in the
 * background, then routes events to them by platform. initialize(Application) reads the analytics
 * config. If the config isn't ready yet, it hands off to BaseConfigManager and re-enters through
 * onBaseConfigReady. Both paths end in initialize(Application, AdapterConfig), the only place that
 * sets the initialized flag. Most tracking methods check that flag and pass events to the manager
 * with a numeric type: 102 for plain events, 103 for ad events and 104 for GRT events. AppsFlyer
 * events go through UserAnalyticsSDK instead, and destroy undoes the setup and clears the flag.
 */
package com.game.opsdk.analytic.core

import android.app.Application
import app.ad.AdapterManager
import app.ad.AdapterName
import app.ad.BisdkAdapter
import app.analytic.context.FirebaseAnalyticsAdapter
import ad.analytics.model.GlobalEventParam
import com.game.opsdk.analytic.core.adapter.AdapterConfig
import com.game.opsdk.analytic.core.adapter.AnalyticsAdapter
import com.game.opsdk.analytic.core.config.AnalyticsConfigReader
import com.game.opsdk.analytic.core.handler.AnalyticsMethodHandler
import com.game.opsdk.analytic.core.meta.MetaAnalyticsAdapter
import com.game.opsdk.core.api.BaseCommonApi
import com.game.opsdk.core.api.EventReporter
import com.game.opsdk.core.api.EventReporterRegistry
import com.game.opsdk.core.api.MethodHandler
import com.game.opsdk.core.config.BaseConfigManager
import com.game.opsdk.core.contract.AttributionBridge
import com.game.opsdk.model.BaseConfigCollection
import com.game.opsdk.user.UserAnalyticsSDK
import com.game.opsdk.utils.DeviceUtils
import com.game.opsdk.utils.GsonUtil
import com.game.opsdk.utils.log.OpLogUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * BISDK Analytics
 *
 * 统一通过 SDK 内部适配器进行数据收集与上报。
 */
object OPAnalyticsSDK : EventReporter {

    /**
     * Manager that the event methods route through; it is null before initialize and after
     * destroy, so each call on it uses ?. and does nothing then.
     */
    private var adapterManager: AdapterManager? = null
    /**
     * Same BISDK adapter that is registered under AdapterName.BISDK; exposed through
     * getDefaultAdapter and cleared by destroy.
     */
    private var defaultAdapter: BisdkAdapter? = null
    private var application: Application? = null
    /**
     * Gate for registerAdapter, the track methods and reportGrtEvent; set true only after the
     * BISDK adapter, method handler and EventReporter are registered, and set false again in
     * destroy.
     */
    private var initialized: Boolean = false
    /**
     * Copied from config.enableDebug during initialize; controls the pretty JSON logs in
     * reportEvent and reportAdEvent and whether setSessionId may run.
     */
    private var debugEnabled: Boolean = false
    /**
     * IO scope with a SupervisorJob, used for the background Firebase and Meta registration, so a
     * failing child doesn't cancel the other.
     */
    private var applicationScope: CoroutineScope? = null

    /**
     * 将平台 token 映射到统一的 AdapterName 枚举，未识别返回 null
     */

    private fun mapToken(token: String): AdapterName? {
        // Normalises before matching: " apps_flyer " is trimmed, upper-cased with Locale.US so the
        // device locale can't change the letters, and stripped of underscores and spaces, giving
        // "APPSFLYER".
        val norm = token.trim().uppercase(Locale.US).replace("_", "").replace(" ", "")
        // "meta" and "facebook" both map to FACEBOOK; any other token yields null and is dropped
        // by the caller's mapNotNull.
        return when (norm) {
            "BISDK" -> AdapterName.BISDK
            "FIREBASE" -> AdapterName.FIREBASE
            "APPSFLYER" -> AdapterName.APPSFLYER
            "FACEBOOK", "META" -> AdapterName.FACEBOOK
            else -> null
        }
    }

    /**
     * 配置读取完成后的初始化回调
     */
    private fun onBaseConfigReady(
        application: Application, configs: BaseConfigCollection?
    ) {
        // Reached from the callback passed to BaseConfigManager.initializeAsync; configs only
        // signals that base config loaded, and the analytics config is read again from the
        // application rather than taken from it.
        if (configs != null) {
            val config = AnalyticsConfigReader.readConfig(application)
            if (config != null) {
                OpLogUtil.d("BISDKAnalytics", "配置初始化完成，继续初始化 SDK")
                if (config.enableDebug) {
                    OpLogUtil.d(
                        "BISDKAnalytics", "配置读取成功: ${GsonUtil.getPrettyGson().toJson(config)}"
                    )
                }
                // Same baseUrl check as initialize(Application): an empty baseUrl stops setup and
                // leaves the SDK uninitialised.
                if (config.baseUrl.isNotEmpty()) {
                    OpLogUtil.d("BISDKAnalytics", "配置验证通过，开始初始化适配器...")
                    initialize(application, config)
                } else {
                    OpLogUtil.e("BISDKAnalytics", "分析 SDK 初始化失败：baseUrl 为空")
                }
            } else {
                OpLogUtil.e("BISDKAnalytics", "分析 SDK 初始化失败：配置初始化后仍无法读取配置")
            }
        } else {
            OpLogUtil.e("BISDKAnalytics", "分析 SDK 初始化失败：配置初始化失败")
        }
    }

    /**
     * 销毁 SDK，清理所有资源
     */
    fun destroy() {
        // Calling destroy before initialize, or twice, returns here without touching anything.
        if (!initialized) {
            return
        }
        try {
            // Only this object's reference is dropped; AdapterManager.instance is not cleared in
            // this method, so a later initialize reuses whatever instance it still holds.
            adapterManager?.destroy()
            adapterManager = null
            defaultAdapter = null
            // 销毁全局事件参数
            try {
                // Has its own try, so a failure while resetting global parameters still lets the
                // scope be cancelled and the registrations below be undone.
                GlobalEventParam.getInstance().reset()
            } catch (e: Exception) {
                OpLogUtil.e("BISDKAnalytics","Failed to destroy GlobalEventParam", e)
            }
            // 安全地取消 applicationScope
            try {
                // Cancelling the scope stops any Firebase or Meta registration still pending from
                // initialize.
                if (applicationScope != null) {
                    applicationScope?.cancel()
                    applicationScope = null
                } else {
                    applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
                    applicationScope?.cancel()
                    applicationScope = null
                }
            } catch (e: Exception) {
                OpLogUtil.e("BISDKAnalytics","Failed to cancel applicationScope", e)
            }
            // From here on every guarded method returns early, so events sent during or after
            // teardown are dropped.
            application = null
            initialized = false

            // Undoes the BaseCommonApi registration by the name "analytics", then the
            // EventReporter registration made in initialize.
            BaseCommonApi.unregisterHandler("analytics")
            // 取消注册 EventReporter
            EventReporterRegistry.unregister()

            OpLogUtil.d("BISDKAnalytics", "Destroyed successfully")
        } catch (e: Exception) {
            // Ignore errors
        }
    }

    /**
     * 获取指定名称的适配器
     */
    fun getAdapter(name: AdapterName): AnalyticsAdapter? {
        // Returns null before initialize, after destroy, or while Firebase and Meta are still
        // being registered in the background, since they only reach the map once registerAdapter
        // runs.
        return adapterManager?.adapters?.get(name)
    }

    /**
     * 获取所有已注册的适配器名称
     *
     * @return 适配器名称列表
     */
    fun getAdapterNames(): List<AdapterName> {
        // Empty list when there is no manager; right after initialize it may list only BISDK until
        // the background registrations finish.
        return adapterManager?.adapters?.keys?.toList() ?: emptyList()
    }

    /**
     *  获取设备国家
     */
    fun getCountry(): String {
        return DeviceUtils.getDeviceCountry()
    }

    /**
     * 获取默认适配器（BisdkAdapter）
     */
    fun getDefaultAdapter(): AnalyticsAdapter? {
        // Set only by initialize(Application, AdapterConfig) and cleared by destroy, so it is null
        // outside that window.
        return defaultAdapter
    }
    /**
     * 获取已初始化的适配器数量
     *
     * @return 已初始化的适配器数量
     */
    fun getInitializedAdapterCount(): Int {
        // Counts only adapters whose isInitialized() returns true; 0 when the manager is null.
        return adapterManager?.adapters?.values?.count { it.isInitialized() } ?: 0
    }

    /**
     * 获取当前系统语言
     */
    fun getLanguage(): String {
        return DeviceUtils.getLanguage()
    }

    /**
     * 获取归因渠道（如果存在）
     */
    fun getMediaSource(): String {
        // Not gated on initialized; reads the attribution channel straight from AttributionBridge.
        return AttributionBridge.channel
    }

    /**
     * 初始化 BISDK Analytics
     */
    fun initialize(context: Application) {
        // If the analytics config can't be read yet, setup is handed to BaseConfigManager and
        // continues later through onBaseConfigReady, so this method can return before the SDK is
        // initialised.
        OpLogUtil.d("BISDKAnalytics", "开始初始化 OPAnalyticsSDK")
        try {
            OpLogUtil.d("BISDKAnalytics", "读取分析配置...")
            val config = AnalyticsConfigReader.readConfig(context)
            if (config == null){
                OpLogUtil.w("BISDKAnalytics", "配置未初始化，将在后台异步等待配置初始化完成")
                BaseConfigManager.initializeAsync(context) { configs ->
                    onBaseConfigReady(context,configs)
                }
                // Returns without initialising; isInitialized() stays false until the async
                // callback succeeds.
                return
            }
            if (config.enableDebug) {
                OpLogUtil.d("BISDKAnalytics", "配置读取成功: ${GsonUtil.getPrettyGson().toJson(config)}")
            }
            // A config with an empty baseUrl is rejected here, so nothing is registered and
            // tracking calls keep being skipped.
            if (config.baseUrl.isEmpty()) {
                OpLogUtil.e("BISDKAnalytics", " 分析 SDK 初始化失败：baseUrl 为空")
                return
            }
            OpLogUtil.d("BISDKAnalytics", "配置验证通过，开始初始化适配器...")
            initialize(context, config)
        } catch (e: Exception) {
            // Any exception from reading the config or from setup is logged and swallowed; the SDK
            // stays uninitialised.
            OpLogUtil.e("BISDKAnalytics", "分析 SDK 初始化过程中发生异常", e)
            e.printStackTrace()
        }
    }

    /**
     * 检查 SDK 是否已初始化
     *
     * @return 如果已初始化返回 true
     */
    fun isInitialized(): Boolean {
        return initialized
    }

    /**
     * 打开 Play 商店应用页
     */
    fun openAppInGooglePlay() {
        // Does nothing when application is null, that is, before initialize or after destroy.
        application?.let { DeviceUtils.openAppInGooglePlay(it) }
    }
    /**
     * 注册一个分析适配器
     *
     * @param adapterName 适配器名称枚举
     * @param adapter 分析适配器实例
     * @param config 适配器配置
     */
    fun registerAdapter(adapterName: AdapterName, adapter: AnalyticsAdapter, config: AdapterConfig) {

        // Initialisation must finish before any adapter can be added, which is why initialize sets
        // initialized before it launches the Firebase and Meta registrations.
        if (!initialized) {
            OpLogUtil.w(
                "BISDKAnalytics",
                "BISDKAnalytics not initialized, skipping adapter registration: $adapterName"
            )
            return
        }
        OpLogUtil.d("BISDKAnalytics", "Registering adapter: $adapterName")

        try {
            // The adapter is initialised before it is registered, so if initialize throws, the
            // adapter never reaches the manager and the exception is dropped by the catch below.
            adapter.initialize(config)
            adapterManager?.register(adapterName, adapter)
            OpLogUtil.d("BISDKAnalytics", "Registered adapter: $adapterName")
        } catch (e: Exception) {
        }
    }

    /**
     * 创建分析方法处理器并注册到 BaseCommonApi
     */
    fun registerMethodHandler(application: Application): MethodHandler {
        // The handler receives the application before it is registered with BaseCommonApi and
        // returned.
        val methodHandler = AnalyticsMethodHandler().apply {
            setContext(application)
        }
        BaseCommonApi.registerHandler(methodHandler)
        return methodHandler
    }

    /**
     * 移除一个分析适配器
     *
     * @param name 适配器名称枚举
     */
    fun removeAdapter(name: AdapterName) {
        adapterManager?.remove(name)
    }

    /**
     * Sends first, then logs: the event goes through trackADEvent with type 103 and is skipped
     * inside sendBisdkEvent if the SDK isn't initialised, while the debug log still runs.
     */
    override fun reportAdEvent(eventName: String, eventParams: Map<String, Any?>) {

        val TAG = "BISDKAnalytics"
        trackADEvent(eventName, eventParams)
        if (debugEnabled) {
            val json = GsonUtil.getPrettyGson().toJson(eventParams)
            OpLogUtil.d(
                TAG,
                "trackAdEvent: ->  ${eventName}  \n trackAdEvent: ->  $eventParams\njson :  -> \n $json"
            )
        }
    }

    /**
     * 实现 EventReporter 接口 - 上报事件
     */
    override fun reportEvent(eventName: String, eventParams: Map<String, Any?>) {
        // Same pattern as reportAdEvent but through trackEvent, so the event reaches BISDK with
        // type 102.
        val TAG = "BISDKAnalytics"
        trackEvent(eventName, eventParams)
        if (debugEnabled) {
            val json = GsonUtil.getPrettyGson().toJson(eventParams)
            OpLogUtil.d(
                TAG,
                "trackEvent: ->  ${eventName}  \n trackEvent: ->  $eventParams\njson :  -> \n $json"
            )
        }
    }

    /**
     * Unlike reportEvent, this method checks initialized itself and fans the event out to the
     * platforms named by the "platforms" parameter.
     */
    override fun reportGrtEvent(eventName: String, eventParams: Map<String, Any>) {
        if (!initialized) {
            OpLogUtil.w(
                "BISDKAnalytics",
                "BISDKAnalytics not initialized, skipping GRT event: $eventName"
            )
            return
        }
        if (eventName.isEmpty()) {
            OpLogUtil.e("eventName cannot be empty")
            return
        }
        try {
            // 读取并移除 platforms 获取上报平台
            val rawPlatforms = eventParams["platforms"] as? List<*>
            // A "platforms" value that isn't a List gives no tokens; null items are dropped and
            // other items become text via toString(). Example: ["firebase", "apps_flyer", "x"]
            // gives targets [FIREBASE, APPSFLYER], and "x" is ignored.
            val tokens: List<String> = rawPlatforms?.mapNotNull { it?.toString() } ?: emptyList()

            // 映射到 AdapterName，未识别/空列表则回退为全发送
            var targets = tokens.mapNotNull { mapToken(it) }.distinct()
            // The event falls back to all four platforms when no token is recognised. Targets are
            // de-duplicated, so ["meta", "facebook"] sends to FACEBOOK once.
            if (targets.isEmpty()) {
                targets = listOf(
                    AdapterName.FIREBASE, AdapterName.FACEBOOK, AdapterName.APPSFLYER,
                    AdapterName.BISDK
                )
            }

            // 除 AppsFlyer 外按平台直接分发，事件类型编码 104
            val finalParams = eventParams - "platforms"
            (targets - listOf(AdapterName.APPSFLYER)).forEach { adapterName ->
                adapterManager?.sendEvent(
                    eventName, 104, finalParams, adapterName
                )
            }
            // 若 targets 包含 AppsFlyer，最后通过 AppsFlyer 方法上报
            if (AdapterName.APPSFLYER in targets) {
                // finalParams has no "platforms" key; trackAppsFlyerEvent repeats the initialized
                // and empty-name checks and sends through UserAnalyticsSDK, so AppsFlyer isn't
                // given the 104 type. In the example above, FIREBASE gets sendEvent with 104 and
                // AppsFlyer gets this call.
                trackAppsFlyerEvent(eventName, finalParams)
            }
        } catch (e: Exception) {
            // The loop is inside this try, so an exception from one target stops the remaining
            // sends for this event.
            OpLogUtil.e("BISDKAnalytics", "上报失败 GRT event: $eventName", e)
        }
    }

    /**
     * 设置会话
     */
    @Deprecated("仅供测试用")
    fun setSessionId() {
        if (!initialized) {
            OpLogUtil.w("BISDKAnalytics", "BISDKAnalytics not initialized, skipping setSessionId")
            return
        }
        // Runs only when initialised with enableDebug on; otherwise it just logs and returns.
        if (!debugEnabled) {
            OpLogUtil.d(" 正式不可调用此方法")
            return
        }
        try {
            adapterManager?.setSessionId()
        } catch (e: Exception) {
        }
    }

    /**
     * 设置用户属性
     *
     * @param userProperties 用户属性Map
     *
     * 用法：
     * OPAnalyticsSDK.setUserProperties(mapOf(
     *     "user_id" to "user123",
     *     "user_level" to 10,
     *     "premium" to true))
     */
    fun setUserProperties(userProperties: Map<String, Any?>) {
        if (!initialized) {
            OpLogUtil.w(
                "BISDKAnalytics",
                "BISDKAnalytics not initialized, skipping setUserProperties"
            )
            return
        }

        // An empty map is rejected with an error log and not forwarded.
        if (userProperties.isEmpty()) {
            OpLogUtil.e("userProperties cannot be empty")
            return
        }

        try {
            // 使用 setUserProperties 方法设置用户属性
            adapterManager?.setUserProperties(userProperties)
        } catch (e: Exception) {
            // 忽略错误，不影响游戏运行
        }
    }

    /**
     * 跟踪广告事件
     *
     * @param eventName 事件名称
     * @param eventParams 额外的事件参数
     *
     * 用法：
     * OPAnalyticsSDK.trackADEvent("ad_show", mapOf(
     *     "ad_id" to "ad123",
     *     "ad_name" to "广告123",
     *     "ad_position" to "ad_position",
     *     "ad_format" to "ad_format",
     *     "ad_source" to "ad_source",
     *     "ad_creative" to "ad_creative",
     *     "ad_campaign" to "ad_campaign",
     *     "ad_group" to "ad_group",
     *     "ad_adgroup" to "ad_adgroup",
     *     "ad_ad" to "ad_ad",
     *     "ad_keywords" to "ad_keywords",
     *     "ad_placement" to "ad_placement"))
     */
    fun trackADEvent(
        eventName: String,
        eventParams: Map<String, Any?> = emptyMap()
    ) {
        // Only the name is checked here; the initialized check happens inside sendBisdkEvent.
        if (eventName.isEmpty()) {
            OpLogUtil.e("eventName cannot be empty")
            return
        }

        // 广告事件使用事件类型编码 103
        sendBisdkEvent(
            eventName = eventName,
            eventType = 103,
            eventParams = eventParams
        )
    }

    /**
     * 跟踪广告事件 - Appsflyer 辅助方法
     *
     * @param eventName 事件名称
     * @param eventParams 事件参数
     * @return 无返回值
     */
    override fun trackAdAppsFlyerEvent(
        eventName: String, eventParams: Map<String, Any?>
    ) {
        // Delegates to trackAppsFlyerEvent, so the same initialized and empty-name checks apply.
        trackAppsFlyerEvent(eventName, eventParams)
    }

    /**
     * 跟踪广告事件 - Firebase 辅助方法
     *
     * @param eventName 事件名称
     * @param eventParams 事件参数
     * @return 无返回值
     */
    override fun trackAdFirebaseEvent(
        eventName: String, eventParams: Map<String, Any?>
    ) {
        // Delegates to trackFirebaseEvent, so the event goes to Firebase only, with type 102.
        trackFirebaseEvent(eventName, eventParams)
    }

    /**
     * 跟踪事件 - AppsFlyer
     *
     * @param eventName 事件名称
     * @param eventParams 事件参数
     * @return 无返回值
     */
    fun trackAppsFlyerEvent(
        eventName: String,
        eventParams: Map<String, Any?> = emptyMap()
    ) {
        if (!initialized) {
            OpLogUtil.w(
                "BISDKAnalytics",
                "BISDKAnalytics not initialized, skipping AppsFlyer event: $eventName"
            )
            return
        }

        if (eventName.isEmpty()) {
            OpLogUtil.e("eventName cannot be empty")
            return
        }
        // Exceptions from UserAnalyticsSDK are swallowed, so a failed AppsFlyer send gives no sign
        // to the caller.
        try {
            // 通过 UserAnalyticsSDK 发送事件到 AppsFlyer
            UserAnalyticsSDK.trackEvent(eventName, eventParams)
        } catch (e: Exception) {
        }
    }

    /**
     * 跟踪事件
     *
     * @param eventName 事件名称
     * @param eventParams 额外的事件参数
     */
    fun trackEvent(
        eventName: String,
        eventParams: Map<String, Any?> = emptyMap()
    ) {
        if (eventName.isEmpty()) {
            OpLogUtil.e("eventName cannot be empty")
            return
        }
        // The name is logged here and again at the top of sendBisdkEvent, before its initialized
        // check.
        OpLogUtil.d("BISDKAnalytics", "发送事件: $eventName")
        // 普通事件使用事件类型编码 102
        sendBisdkEvent(
            eventName = eventName,
            eventType = 102,
            eventParams = eventParams
        )
    }

    /**
     * 跟踪事件 - Firebase / Google Analytics
     *
     * @param eventName 事件名称
     * @param eventParams 事件参数
     * @return 无返回值
     */
    fun trackFirebaseEvent(
        eventName: String,
        eventParams: Map<String, Any?> = emptyMap()
    ) {
        if (!initialized) {
            OpLogUtil.w(
                "BISDKAnalytics",
                "BISDKAnalytics not initialized, skipping Firebase event: $eventName"
            )
            return
        }

        if (eventName.isEmpty()) {
            OpLogUtil.e("eventName cannot be empty")
            return
        }
        // Sends to the Firebase adapter only, with the plain event type 102; any exception is
        // swallowed.
        try {
            // 通过适配器管理器发送事件到 Firebase
            adapterManager?.sendEvent(
                eventName = eventName,
                eventType = 102,
                eventParams = eventParams,
                adapterName = AdapterName.FIREBASE
            )
        } catch (e: Exception) {
        }
    }

    /**
     *  同时上报 BISDK、Firebase（在适配器管理器的协程中异步处理）与 AppsFlyer
     */
    fun trackPlatformEvents(
        eventName: String, eventParams: Map<String, Any?> = emptyMap()
    ) {
        if (!initialized) {
            OpLogUtil.w(
                "BISDKAnalytics",
                "BISDKAnalytics not initialized, skipping platform event: $eventName"
            )
            return
        }

        if (eventName.isEmpty()) {
            OpLogUtil.e("eventName cannot be empty")
            return
        }
        try {
            // 通过适配器管理器发送事件到 BISDK 与 Firebase
            adapterManager?.let { manager ->
                val enabledAdapters = listOf(AdapterName.BISDK, AdapterName.FIREBASE)
                // The BISDK and Firebase calls run in the manager's scope, so this method returns
                // before they happen, while the AppsFlyer call below runs on the caller's thread;
                // adapters not yet in the map are skipped by ?..
                manager.scope.launch {
                    // Calls trackEvent on the adapters directly instead of sendEvent, so no event
                    // type code is attached on this path.
                    enabledAdapters.forEach { adapterName ->
                        manager.adapters[adapterName]?.trackEvent(eventName, eventParams)
                    }
                }
            }
            // 通过本地方法发送事件到Appsflyer
            trackAppsFlyerEvent(eventName, eventParams)
        } catch (e: Exception) {
        }
    }

    /**
     * sdk 内部事件上报
     */
    private fun sendBisdkEvent(
        eventName: String,
        eventType: Int,
        eventParams: Map<String, Any?> = emptyMap()
    ) {
        OpLogUtil.d("BISDKAnalytics", "发送事件: $eventName")
        // trackEvent and trackADEvent both pass through here, so this is where their initialized
        // check happens.
        if (!initialized) {
            OpLogUtil.w(
                "BISDKAnalytics",
                "BISDKAnalytics not initialized, skipping event: $eventName"
            )
            return
        }

        try {
            // Always targets the BISDK adapter; eventType is 102 from trackEvent or 103 from
            // trackADEvent.
            adapterManager?.sendEvent(
                eventName = eventName,
                eventType = eventType,
                eventParams = eventParams,
                adapterName = AdapterName.BISDK
            )
        } catch (e: Exception) {
            // 忽略错误，不影响游戏运行
        }
    }

    /**
     * Does the actual setup. It is reached from initialize(Application) or onBaseConfigReady once
     * a config with a non-empty baseUrl exists, and it can also be called directly with a config.
     */
    fun initialize(context: Application, config: AdapterConfig) {
        // 防止重复初始化
        if (initialized) {
            // A second call is ignored, including one from the async config path if setup has
            // already completed.
            OpLogUtil.w("BISDKAnalytics", "BISDKAnalytics already initialized")
            return
        }
        try {
            val beginTime = System.currentTimeMillis()
            OpLogUtil.d("BISDKAnalytics", " 启动初始化 BISDKAnalytics “time = ${beginTime}")
            // Set before anything that can throw, so it keeps the config's value even if setup
            // fails later.
            debugEnabled = config.enableDebug

            // 设置 Application Context
            application = context
            // 创建适配器管理器（双重检查的单例）
            var manager = AdapterManager.instance
            // Double-checked creation: the unlocked read avoids the lock once an instance exists,
            // and the read is repeated inside synchronized(AdapterManager) so two threads can't
            // both create one.
            if (manager == null) {
                synchronized(AdapterManager) {
                    manager = AdapterManager.instance
                    if (manager == null) {
                        manager = AdapterManager()
                        AdapterManager.instance = manager
                    }
                }
            }
            adapterManager = manager
            // 初始化主适配器
            val bisdkAdapter = BisdkAdapter()
            // The BISDK adapter receives the config first, then the application, then initSdk. It
            // is registered and made the default only after initSdk returns, so a throw here
            // leaves no adapter registered and initialized false.
            bisdkAdapter.initialize(config)
            // 设置 Application 并初始化 SDK
            bisdkAdapter.application = context
            bisdkAdapter.initSdk()
            // 注册到适配器管理器
            adapterManager?.register(AdapterName.BISDK, bisdkAdapter)
            // Next, the method handler and EventReporter are registered, and initialized is set
            // true before the background work below, because registerAdapter refuses to run
            // otherwise.
            defaultAdapter = bisdkAdapter

            // 注册方法处理器
            registerMethodHandler(context)
            // 注册 EventReporter，允许外部直接通过 API 上报事件
            EventReporterRegistry.register(this)

            // 标记初始化成功
            initialized = true

            // 异步初始化 Firebase 适配器
            val firebase = FirebaseAnalyticsAdapter()
            // The Firebase adapter receives the application now; it is configured in
            // registerAdapter on an IO thread, so it joins the manager some time after initialize
            // returns.
            firebase.application = context
            // 确保 applicationScope 已初始化
            if (applicationScope == null) {
                // A scope kept from earlier is reused; destroy nulls it, so a later initialize
                // creates a fresh one.
                applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
            }
            // 在后台线程异步初始化 Firebase
            applicationScope?.launch {
                registerAdapter(AdapterName.FIREBASE, firebase, config)
            }
            // 异步初始化 Meta（Facebook）适配器
            val metaAdapter = MetaAnalyticsAdapter()
            // The Meta adapter gets its context on the calling thread, and like Firebase it is
            // configured and registered in the background.
            metaAdapter.setContext(context)
            // 确保 applicationScope 已初始化
            if (applicationScope == null) {
                applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
            }
            // 在后台线程异步初始化 Meta
            applicationScope?.launch {
                // Runs independently of the Firebase launch; under the SupervisorJob, a failure in
                // one doesn't cancel the other.
                try {
                    // 注册到适配器管理器
                    registerAdapter(AdapterName.FACEBOOK, metaAdapter, config
                    )
                } catch (e: Exception) {
                    OpLogUtil.e("BISDKAnalytics", "在后台线程初始化 Meta 适配器失败", e)
                }
            }
            // The measured time covers only the synchronous part; the Firebase and Meta
            // registrations may still be running.
            val endTime = System.currentTimeMillis()
            OpLogUtil.d(
                "BISDKAnalytics",
                "BISDKAnalytics 初始化完成，耗时：${endTime - beginTime} ms"
            )
        } catch (e: Exception) {
            OpLogUtil.e("BISDKAnalytics", "Failed to initialize BISDKAnalytics", e)
        }
    }
}
