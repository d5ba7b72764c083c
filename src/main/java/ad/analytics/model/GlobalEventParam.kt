/*
 * Holds process-wide event parameters (device, app and user properties, stable IDs, channel and
 * attribution) in a lazily created singleton. prepareEarly fills the IDs and channel
 * synchronously; initialize fills whatever is still missing and hands the rest to a background
 * coroutine, while startAttribution launches attribution setup on the same IO scope. Attribution
 * callbacks reach onAttributionData, which parses the data, dedupes it against this process's last
 * value and against the JSON saved in preferences, and persists changes. It then replaces the user
 * attribution map and may update SdkReadiness and notify the AB refresh registry. reset clears the
 * state, cancels the scope and drops the singleton, so the next getInstance builds a new object.
 */
package ad.analytics.model

import android.app.Application
import android.content.Context
import analytics2.AppInfoMigration
import com.game.opsdk.analytic.core.adapter.AdapterConfig
import com.game.opsdk.analytic.core.bootstrap.AttributionEarlyBootstrap
import com.game.opsdk.analytic.core.model.AppInfo
import com.game.opsdk.analytic.core.model.AppInfoSnapshot
import com.game.opsdk.analytic.core.model.DeviceInfo
import com.game.opsdk.analytic.core.model.UserProperties
import com.game.opsdk.core.api.AbConfigRefreshNotifierRegistry
import com.game.opsdk.core.contract.AttributionBridge
import com.game.opsdk.core.bootstrap.SdkReadiness
import com.game.opsdk.core.param.SdkRuntimeParam
import com.game.opsdk.user.UserAnalyticsSDK
import com.game.opsdk.utils.DeviceUtils
import com.game.opsdk.utils.OpSPUtils
import com.game.opsdk.utils.log.OpLogUtil
import com.game.opsdk.uuid.OPUUIDManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * 全局事件参数 - 收敛 System + User Properties 的单点管理
 */
class GlobalEventParam {
    
    companion object {
        private const val TAG = "GlobalEventParam"

        @Volatile
        private var instance: GlobalEventParam? = null

        /**
         * Double-checked locking: the volatile read skips the lock once an instance exists, and
         * the second check inside synchronized stops two racing threads from each creating one.
         * After reset nulls the field, the next call creates a fresh object.
         */
        fun getInstance(): GlobalEventParam {
            return instance ?: synchronized(this) {
                instance ?: GlobalEventParam().also { instance = it }
            }
        }

        // 比较两个 Map 是否值等价
        private fun mapsEqual(map1: Map<String, Any?>, map2: Map<String, Any?>): Boolean {
            // Sizes must match first; after that only map1's keys are walked and looked up in
            // map2, so a key absent from map2 reads as null and matches a null value in map1, e.g.
            // {a=null} and {b=null} compare equal.
            if (map1.size != map2.size) {
                return false
            }
            
            for ((key, value1) in map1) {
                val value2 = map2[key]
                
                // 处理 null 值
                if (value1 == null && value2 == null) {
                    continue
                }
                if (value1 == null || value2 == null) {
                    return false
                }
                
                // 比较值
                when {
                    // Nested maps recurse with this same rule, and every other value uses equals.
                    // A Long 1 against a Double 1.0 from a Gson-decoded map is therefore unequal.
                    value1 is Map<*, *> && value2 is Map<*, *> -> {
                        // 嵌套 Map 递归比较
                        if (!mapsEqual(value1 as Map<String, Any?>, value2 as Map<String, Any?>)) {
                            return false
                        }
                    }
                    else -> {
                        // 其他类型使用 equals 比较
                        if (value1 != value2) {
                            return false
                        }
                    }
                }
            }
            return true
        }
    }
    
    var deviceInfo: DeviceInfo? = null
    var appInfo: AppInfo? = null
    var userProperties: UserProperties? = null
    /**
     * Set by updateUserProperties to the merged map, and passed into a new UserProperties when
     * attribution arrives before any user properties exist.
     */
    var customProperties: MutableMap<String, Any?>? = null
    
    private val spUtils = OpSPUtils.getInstance()
    private val gson = Gson()

    /** 稳定设备 ID（由 [prepareEarly] 或 [initialize] 写入） */
    var uuid: String? = null
        /**
         * Filled by prepareEarly, and by initialize only while still null or empty;
         * startAttribution asks OPUUIDManager directly when it is still null.
         */
        private set

    /** 商业分析侧分发的 DUID（SP `op_bi_duid` 或 [SdkRuntimeParam.userDuId]） */
    var duid: String? = null
        internal set

    /** 渠道字段；由 [prepareEarly] 或 [initialize] 从 [AdapterConfig.channelName] 写入 */
    var channelName: String = "GooglePlay"
        /**
         * The default value doubles as a "not yet set" marker: initialize overwrites it only while
         * it still equals this default.
         */
        private set
    
    /** 兜底 source */
    var fallbackSource: String = ""
        private set

    /**
     * Starts as an empty string, but reset sets it to null.
     */
    var sessionId: String? = ""

    /** 安装来源：归因渠道（媒体来源） */
    val installSource: String
        get() = AttributionBridge.channel

    /** 归因 SDK 的 ID（AppsFlyer ID），系统事件首次使用时获取 */
    var attributionId: String? = null

    /** [prepareEarly] 完成后置为 true */
    @Volatile
    private var prepared: Boolean = false
    /**
     * 本进程是否已调用过 [startAttribution]。
     */
    @Volatile
    private var attributionStarted: Boolean = false

    /** 用于异步初始化的 CoroutineScope */
    private var scope: CoroutineScope? = null
    
    /** 应用版本变化处理器 */
    internal var pendingEventHandler: AppInfoMigration? = null

    /**
     * 在 [initialize] 之前赋值 `userProperties`、`uuid`、`duid`、`channelName`。
     */
    internal fun prepareEarly(context: Application, config: AdapterConfig) {
        // After the first run this returns at once until reset, so later calls keep the first
        // UUID, DUID and channel even with a different config.
        if (prepared) return
        if (userProperties == null) userProperties = UserProperties()

        uuid = OPUUIDManager.getInstance(context).getUUID()
        duid = resolveDuid()
        // The UUID is mirrored into DeviceUtils so readers there see the same value.
        DeviceUtils.uuid = uuid.orEmpty()

        // Unlike initialize, this takes config.channelName unconditionally, even when it is empty.
        channelName = config.channelName
        prepared = true
        OpLogUtil.d("GlobalEventParam", "prepareEarly 完成: uuid=$uuid")
    }

    internal fun resolveDuid(): String? {
        // The preference value wins. Each source is trimmed and a blank counts as absent, so a
        // blank stored value falls through to SdkRuntimeParam.userDuId, and null comes back when
        // both are blank.
        val spDuid = spUtils.getString("op_bi_duid")?.trim()?.takeIf { it.isNotEmpty() }
        if (spDuid != null) return spDuid
        return SdkRuntimeParam.userDuId.trim().takeIf { it.isNotEmpty() }
    }

    /**
     * 更新用户自定义属性（基于 Map）
     * 
     * @param userCustomPropertiesMap 用户自定义属性 Map（键值对）
     */
    fun updateUserProperties(userCustomPropertiesMap: Map<String, Any?>) {
        // The merge is additive: incoming keys overwrite equal keys and other existing keys stay.
        // A null value is stored, not removed, and an empty map changes nothing. Example: existing
        // {level=3} plus {vip=true, level=4} gives {level=4, vip=true}.
        if (userCustomPropertiesMap.isEmpty()) {
            OpLogUtil.d(TAG, "User custom properties map is empty, keeping existing values")
        } else {
            if (userProperties == null) {
                userProperties = UserProperties()
            }
            
            // 合并到现有的 customProperties
            val existingCustomProps = userProperties?.customProperties ?: mutableMapOf()
            userCustomPropertiesMap.forEach { (key, value) ->
                existingCustomProps[key] = value
            }
            // Writing back attaches the freshly created map when userProperties had no custom map
            // yet.
            userProperties?.customProperties = existingCustomProps
            
            customProperties = userProperties?.customProperties
            OpLogUtil.d(TAG, "User custom properties merged: ${userCustomPropertiesMap.keys}, total keys: ${existingCustomProps.keys.size}")
        }
        OpLogUtil.d(TAG, "User properties updated from Map")
    }

    /**
     * 启动归因 SDK（每个实例仅一次），在 IO 协程中执行。
     */
    internal fun startAttribution(context: Context, config: AdapterConfig) {
        // The flag is raised before any work, so repeated calls return early; only a throw while
        // launching lowers it again to allow a retry, and reset also clears it.
        if (attributionStarted) {
            OpLogUtil.d(TAG, "归因 SDK 已启动，跳过重复 startAttribution")
            return
        }
        attributionStarted = true
        try {
            // The UUID is captured now and handed to the coroutine, so later changes to uuid do
            // not reach attribution setup.
            val resolvedUuid = uuid ?: OPUUIDManager.getInstance(context).getUUID()
            val listener = AttributionDataListener(this)
            // This scope is shared with initialize; SupervisorJob keeps one failing child from
            // cancelling the other.
            if (scope == null) {
                scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
            }
            scope?.launch(Dispatchers.IO) {
                AttributionSdkInitCoroutine(context, config, resolvedUuid, listener, this@GlobalEventParam).start()
            }
        } catch (e: Exception) {
            OpLogUtil.e(TAG, "启动 UserAnalyticsSDK 失败", e)
            attributionReceived = false
            attributionStarted = false
        }
    }
    
    // 初始化状态标志
    @Volatile
    internal var initialized = false
    
    // 初始化中标志：用于避免重复进入 initialize()
    @Volatile
    internal var initializing = false
    
    // 归因数据初始化标志
    @Volatile
    internal var attributionReceived = false
    
    // 本进程上次处理的归因数据，用于去重
    @Volatile
    private var lastAttribution: UserAttributionData? = null
    
    /**
     * 初始化全局事件参数（异步）
     * 
     * 获取 UUID、DUID 和渠道号后，在后台线程异步执行后续初始化。
     */
    fun initialize(context: Context, config: AdapterConfig) {
        // Returns while either flag is set. The catch clears both, so a failure in the synchronous
        // part can be retried.
        if (initialized || initializing) {
            OpLogUtil.w(TAG, "GlobalEventParam already initialized or initializing")
            return
        }
        
        OpLogUtil.d(TAG, "GlobalEventParam 开始异步初始化...")
        
        try {
            // 标记为初始化中
            initializing = true
            
            // 初始化 userProperties
            if (userProperties == null) {
                userProperties = UserProperties()
            }

            // Only empty fields are filled, so values already set by prepareEarly win.
            if (uuid.isNullOrEmpty()) {
                uuid = OPUUIDManager.getInstance(context).getUUID()
            }
            if (duid.isNullOrEmpty()) {
                duid = resolveDuid()
            }
            DeviceUtils.uuid = uuid ?: ""
            OpLogUtil.d(TAG, "UUID 和 DUID 获取完成: uuid=$uuid, duid=$duid")
            
            // 仅当尚未从预加载拿到真实渠道时，用 config 兜底
            if (channelName == "GooglePlay" && config.channelName.isNotEmpty()) {
                channelName = config.channelName
            }

            // 创建协程作用域
            if (scope == null) {
                scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
            }
            
            // 在 IO 线程异步执行后续初始化
            scope?.launch(Dispatchers.IO) {
                // The remaining setup runs in AsyncInitCoroutine and this method returns before it
                // finishes, so callers cannot assume the properties are ready yet.
                AsyncInitCoroutine(
                    owner = this@GlobalEventParam,
                    context = context,
                    config = config
                ).start()
            }
            
            OpLogUtil.d(TAG, "GlobalEventParam 初始化请求已提交，将在后台线程异步执行")
        } catch (e: Exception) {
            OpLogUtil.e(TAG, "Failed to initialize GlobalEventParam", e)
            initialized = false
            initializing = false
        }
    }
    
    /**
     * 处理归因回调数据：解析、去重、持久化、更新用户属性并按需通知 AB 刷新。
     */
    internal fun onAttributionData(attributionData: Map<String, Any?>) {
        // Any exception in processing is logged and swallowed, so the callback never throws to its
        // caller.
        try {
            // 标记归因数据已收到
            attributionReceived = true

            val newAttribution = ConversionDataParser.parse(attributionData)
            val mapData: Map<String, Any?>
            var shouldRefreshAb = false
            if (newAttribution != null) {
                OpLogUtil.d(TAG, "Received attribution data: ${attributionData.keys}")

                // 与本进程上次处理的归因一致且已 live 时不再处理
                if (newAttribution == lastAttribution && SdkReadiness.attributionLive) {
                    OpLogUtil.d(TAG, "归因数据与本进程上次一致，跳过重复处理")
                    return
                }

                mapData = newAttribution.toMap()
                OpLogUtil.d(TAG, "获取的归因的属性字段: ${mapData.keys}")

                // 与 SP 中保存的归因数据比较
                val attributionChanged = hasAttributionChanged(mapData)
                // Cases: data changed → refresh; unchanged but not live yet (e.g. the first
                // callback after a cold start matching saved data) → refresh; unchanged and live →
                // skip.
                shouldRefreshAb = attributionChanged || !SdkReadiness.attributionLive
                
                if (attributionChanged) {
                    // 归因数据有变化，写入 SP
                    OpLogUtil.d(TAG, "Attribution data changed, updating and reporting")
                    
                    // 保存 campaign 与渠道
                    if (newAttribution.campaignId.isNotEmpty()) {
                        // Only a non-empty campaign, and a media source other than "unknown" in
                        // any case, are stored, so an earlier meaningful value is not overwritten
                        // by a blank one.
                        spUtils.putString("op_appsFlyer_campaign_data", newAttribution.campaignId)
                    }

                    if (newAttribution.mediaSource.isNotEmpty() && !newAttribution.mediaSource.equals("unknown", ignoreCase = true)) {
                        spUtils.putString("op_appsFlyer_channelName_data", newAttribution.mediaSource)
                    }

                    // The full map saved here is what hasAttributionChanged compares against next
                    // time; it is written only when a change was detected.
                    val json = gson.toJson(mapData)
                    try {
                        spUtils.putString("op_appsFlyer_attribution_data", json)
                        OpLogUtil.d(TAG, "Attribution data saved to local storage")
                    } catch (e: Exception) {
                        OpLogUtil.e(TAG, "Failed to save attribution data", e)
                    }
                } else {
                    OpLogUtil.d(TAG, "归因数据没有发生变化，跳过 AB 刷新")
                }

                // 用户属性无条件刷新
                val currentProperties = userProperties
                if (currentProperties != null) {
                    // The user attribution map is replaced on every parsed callback, changed or
                    // not, so memory always matches the latest data.
                    currentProperties.users = mapData
                } else {
                    userProperties = UserProperties(mapData, customProperties)
                }

                // 归因变化或本进程尚未 live 时，更新 SdkReadiness 并通知 AB 刷新
                if (shouldRefreshAb) {
                    // Channel falls back from media source to SdkReadiness.channel, then to
                    // "af_organic"; the campaign falls back only to SdkReadiness.campaign and may
                    // stay empty.
                    var channel = newAttribution.mediaSource
                    if (channel.isEmpty()) {
                        channel = SdkReadiness.channel
                        if (channel.isEmpty()) {
                            channel = "af_organic"
                        }
                    }
                    var campaignId = newAttribution.campaignId
                    if (campaignId.isEmpty()) {
                        campaignId = SdkReadiness.campaign
                    }
                    SdkReadiness.updateAttribution(channel, campaignId, true)
                    try {
                        // A notification failure is logged, not rethrown, so the baseline below is
                        // still updated.
                        AbConfigRefreshNotifierRegistry.notifyRefreshConfig()
                        OpLogUtil.d(TAG, "已通知 AB 模块刷新（归因 live / 变化）")
                    } catch (e: Exception) {
                        OpLogUtil.e(TAG, "通知 AB 模块刷新失败", e)
                    }
                } else {
                    OpLogUtil.d(TAG, "归因数据未变化且本进程已 live，跳过归因事件")
                }
                
                // 刷新基线快照
                lastAttribution = newAttribution
            }
            
            OpLogUtil.d(TAG, "User properties updated from attribution data: ${attributionData.keys}")
        } catch (e: Exception) {
            OpLogUtil.e(TAG, "Failed to update user properties from attribution data", e)
        }
    }
    
    /**
     * 处理应用版本变化
     * 检查版本变更并迁移待补报事件
     * 版本号存储使用 versionCode（Long）
     */
    internal suspend fun handleAppVersionChange(context: Context, currentAppInfo: AppInfo) {
        // -1 marks "never stored", so the first run only records the current values without any
        // migration.
        val context = context.applicationContext

        // 从 SP 读取缓存的 AppInfo 快照和版本号
        val cachedAppInfoJson = spUtils.getString("analytics_cached_app_info_json", null)
        val cachedVersionCode = spUtils.getLong("analytics_cached_version_code", -1L)
        val currentSnapshot = AppInfoSnapshot(
            currentAppInfo.appBundleId,
            currentAppInfo.appVersionName,
            currentAppInfo.appVersionCode,
            currentAppInfo.analyticsSdkVersion,
            currentAppInfo.installTimestamp,
            currentAppInfo.updateTime,
            currentAppInfo.productId,
            currentAppInfo.channel,
            currentAppInfo.buildType,
            currentAppInfo.adsdkVersion
        )
        val currentVersionCode = currentAppInfo.appVersionCode

        OpLogUtil.d(TAG, "[OP-BI] AppInfo version transition: ${cachedVersionCode} -> ${currentVersionCode}")

        // 检测版本变化（仅当之前已记录过版本号且 versionCode 变化时）
        if (cachedVersionCode != -1L && cachedVersionCode != currentVersionCode) {
            val previousSnapshot = cachedAppInfoJson?.takeIf { it.isNotBlank() }?.let { json ->
                AppInfoSnapshotParser.parseSnapshot(json)
            }
            // A blank saved JSON, or a parse that yields null, skips migration, but the new values
            // are still stored below.
            if (previousSnapshot != null) {
                OpLogUtil.d(
                    TAG,
                    "[OP-BI]\u68c0\u6d4b\u5230\u5e94\u7528\u7248\u672c\u53d8\u66f4: ${cachedVersionCode} -> ${currentVersionCode}, upgradeTime=${currentAppInfo.updateTime}, \u5904\u7406\u65e7\u7248 pending \u4e8b\u4ef6"
                )
                pendingEventHandler?.invoke(context!!, previousSnapshot, currentAppInfo.updateTime)
            }
        }

        // 存储最新的 AppInfo 快照和版本号到 SP
        spUtils.putString("analytics_cached_app_info_json", currentSnapshot.toJson())
        spUtils.putLong("analytics_cached_version_code", currentVersionCode)
    }
    
    /**
     * 检查归因数据是否发生变化
     * 与 SP 中保存的上一次归因数据进行比较
     * 
     * @param newAttributionData 新获取的归因数据
     * @return true 表示数据有变化，false 表示数据没有变化
     */
    private fun hasAttributionChanged(newAttributionData: Map<String, Any?>): Boolean {
        // A missing, empty or unparseable saved JSON counts as changed, so any doubt leads to
        // persisting and refreshing.
        try {
            // 从 SP 读取上一次保存的归因数据
            val savedJson = spUtils.getString("op_appsFlyer_attribution_data", null)

            if (savedJson.isNullOrEmpty()) {
                // 如果没有保存过的数据，说明是首次获取，视为数据有变化
                OpLogUtil.d(TAG, "No saved attribution data found, treating as changed")
                return true
            }

            // 解析保存的归因数据
            val savedAttributionData: Map<String, Any?> = gson.fromJson(savedJson, object : TypeToken<Map<String, Any?>>() {}.type)
            OpLogUtil.d(TAG, "sp中保存的数据: ${savedAttributionData.keys}")
            OpLogUtil.d(TAG, "新的 数据: ${newAttributionData.keys}")

            // 比较两个数据是否完全一致
            val isSame = mapsEqual(savedAttributionData, newAttributionData)
            if (!isSame) {
                OpLogUtil.d(TAG, "Attribution data changed: saved keys=${savedAttributionData.keys}, new keys=${newAttributionData.keys}")
            } else {
                OpLogUtil.d(TAG, "Attribution data unchanged")
            }

            return !isSame
        } catch (e: Exception) {
            OpLogUtil.e(TAG, "Failed to check attribution data change", e)
            // 如果解析失败，视为数据有变化
            return true
        }
    }


    /**
     * 重置 GlobalEventParam 并销毁单例
     */
    fun reset() {
        // 注销归因数据回调
        UserAnalyticsSDK.removeAttributionDataCallback()
        // Fields are cleared here, but channelName, fallbackSource, attributionId,
        // customProperties and the initializing and attributionReceived flags keep their values.
        AttributionEarlyBootstrap.reset()
        deviceInfo = null
        appInfo = null
        userProperties = null
        uuid = null
        duid = null
        sessionId = null
        initialized = false
        prepared = false
        attributionStarted = false
        lastAttribution = null
        OpLogUtil.d(TAG, "GlobalEventParam reset")
        try {
            if (scope == null) {
                scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
            }
            // Cancels coroutines still running from initialize and startAttribution; the next
            // launch creates a new scope because the field is nulled.
            scope?.cancel()
            scope = null
        } catch (e: Exception) {
            OpLogUtil.e(TAG, "Failed to cancel scope", e)
        }
        
        // 重置单例实例
        instance = null
        OpLogUtil.d(TAG, "GlobalEventParam destroyed")
    }
}
