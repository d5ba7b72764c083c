/*
 * Fetches remote AB configuration with a bounded retry, persists it in shared preferences, keeps
 * the resolved AbData in memory, and triggers grouping through AbGroupManager. It can also build
 * an AbData from four local config files read through an AbConfigReader, and it resolves the
 * device DUID and advertising ID for requests. All asynchronous work runs in one IO coroutine
 * scope, and each launch catches its own exceptions and only logs them. The stored key
 * "lantavia_ab_last_version" ties the request builder to regroupIfChanged: both read it, and the
 * test-only setAbGroupId removes it so the next fetch and comparison start from -1. Construction
 * registers the instance as the refresh notifier.
 */
package com.game.sdk.abmodule.manager

import abbucket.withResolvedBuckets
import app.ad.AbAppInfo
import app.ad.AbConfigReader
import app.ad.AbUrlConfig
import app.abtest.AbConfigResult
import app.abtest.AbData
import android.app.Application
import com.game.opsdk.core.abtest.model.Experiment
import com.game.opsdk.core.abtest.model.Layer
import com.game.opsdk.core.abtest.model.Param
import com.game.opsdk.core.api.AbConfigRefreshNotifier
import com.game.opsdk.core.api.AbConfigRefreshNotifierRegistry
import com.game.opsdk.core.param.SdkRuntimeParam
import com.game.opsdk.utils.CompressionUtil
import com.game.opsdk.utils.DeviceUtils
import com.game.opsdk.utils.GsonUtil
import com.game.opsdk.utils.OpSPUtils
import com.game.opsdk.utils.log.OpLogUtil
import com.game.sdk.abmodule.network.AbConfigClient
import com.game.sdk.abmodule.network.AbUnitConfigRequestBuilder
import com.game.sdk.abmodule.processor.TagStore
import com.game.sdk.abmodule.utils.AbConfigGson
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * AB 配置管理器
 * 统一管理配置的获取、缓存和应用
 * 优先级：
 * 1. 网络配置（优先）
 * 2. 本地缓存配置（兜底）
 */
class AbConfigManager(
    private val application: Application,
    private val config: AbAppInfo
) : AbConfigRefreshNotifier {

    companion object {
        /**
         * normalizeId maps this value, in any letter case, to an empty string, so an all-zero
         * advertising ID is handled like having no ID.
         */
        private const val ZERO_GAID = "00000000-0000-0000-0000-000000000000"

        /**
         * This is the total number of attempts, not extra retries: with 2, requestWithRetry makes
         * at most two calls with a single 1000 ms pause between them.
         */
        private const val RETRY_COUNT = 2
        private const val RETRY_DELAY_MS = 1000L
        /**
         * Only a result code equal to this value ends the retry loop early and hands back the
         * result's data, even when that data is null.
         */
        private const val HTTP_OK_CODE = 200
    }

    /**
     * SupervisorJob keeps a failed child from cancelling its siblings. Callbacks invoked from
     * launches in this scope therefore run on an IO dispatcher thread, not the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val requestClient = AbConfigClient.create(config.isDebug)
    private val sp = OpSPUtils.getInstance()

    // 缓存当前应用的配置
    private var cachedConfig: AbData? = null

    /**
     * 构造后立即注册到 AbConfigRefreshNotifierRegistry
     */
    init {
        // Once registered, the registry can call notifyRefreshConfig on this instance.
        AbConfigRefreshNotifierRegistry.register(this)
        OpLogUtil.d("ABModelTest", "AbConfigManager 已注册到 AbConfigRefreshNotifierRegistry")
    }

    /**
     * 配置刷新通知接口实现：重新处理延迟队列
     */
    override fun notifyRefreshConfig() {
        OpLogUtil.d("ABModelTest", "收到配置刷新通知，获取到了这个渠道，广告ID等，需要处理延迟的参数逻辑")
        // If no processor exists yet, the notification is only logged. It is not stored for later,
        // so the delayed queue waits for the next notification.
        AbGroupManager.getProcessor()?.let { processor ->
            OpLogUtil.d("ABModelTest", "开始重新处理延迟队列")
            processor.reprocessDelayedQueue()
        } ?: run {
            OpLogUtil.w("ABModelTest", "AbParameterProcessor 未初始化，无法重新处理延迟队列")
        }
    }

    /**
     * Holds the layer list together with the two flow counts read from the same layer file;
     * parseLayers uses 0 for a count missing from the JSON.
     */
    data class LayerConfigData(
        val layer: List<Layer>,
        val blankFlow: Int,
        val positiveFlow: Int
    )

    /**
     * Returns null on any parse failure, including a missing "layer" array, so buildConfig aborts.
     * The param and experiment parsers instead fall back to empty lists. Layers are decoded with
     * AbConfigGson, the others with GsonUtil.gson.
     */
    private fun parseLayers(json: String): LayerConfigData? {
        return try {
            val jsonObj = GsonUtil.gson.fromJson(json, JsonObject::class.java)
            val layers = AbConfigGson.gson.fromJson(
                jsonObj.getAsJsonArray("layer"),
                Array<Layer>::class.java
            ).toList()
            val blankFlow = jsonObj.get("blankFlow")?.asInt ?: 0
            val positiveFlow = jsonObj.get("positiveFlow")?.asInt ?: 0
            LayerConfigData(layers, blankFlow, positiveFlow)
        } catch (e: Exception) {
            OpLogUtil.e("ABModelTest", "解析 layer 配置失败", e)
            null
        }
    }

    /**
     * Any failure yields an empty list, so a malformed param file still produces an AbData, just
     * with no params.
     */
    private fun parseParams(json: String): List<Param> {
        return try {
            val jsonObj = GsonUtil.gson.fromJson(json, JsonObject::class.java)
            GsonUtil.gson.fromJson(
                jsonObj.getAsJsonArray("param"),
                Array<Param>::class.java
            ).toList()
        } catch (e: Exception) {
            OpLogUtil.e("ABModelTest", "解析 param 配置失败", e)
            emptyList()
        }
    }

    private fun parseExperiments(json: String): List<Experiment> {
        return try {
            val jsonObj = GsonUtil.gson.fromJson(json, JsonObject::class.java)
            GsonUtil.gson.fromJson(
                jsonObj.getAsJsonArray("experiment"),
                Array<Experiment>::class.java
            ).toList()
        } catch (e: Exception) {
            OpLogUtil.e("ABModelTest", "解析 example 配置失败", e)
            emptyList()
        }
    }

    /**
     * A missing "version" field gives 0, while unparseable JSON gives -1, so callers can tell an
     * absent version from an unreadable file.
     */
    private fun parseVersion(json: String): Int {
        return try {
            val jsonObj = GsonUtil.gson.fromJson(json, JsonObject::class.java)
            jsonObj.get("version")?.asInt ?: 0
        } catch (e: Exception) {
            OpLogUtil.e("ABModelTest", "解析 version 配置失败", e)
            -1
        }
    }

    /**
     * 从本地缓存加载配置
     */
    fun loadCachedConfig(): AbData? {
        // Reads the entry written by fetchConfigAsync. That entry holds the network data before
        // withResolvedBuckets, so the AbData returned here has not had its buckets resolved.
        val json = sp.getString("lantavia_ab_http_data_content", "")
        if (json.isNullOrEmpty()) {
            OpLogUtil.d("ABModelTest", "缓存数据为空")
            return null
        }

        // Both forms can be present because fetchConfigAsync stores raw JSON when compression
        // fails. A failed decompression also falls back to the stored string as-is.
        val decompressedJson = if (CompressionUtil.isCompressed(json)) {
            OpLogUtil.d("ABModelTest", "检测到压缩数据，开始解压")
            CompressionUtil.decompress(json) ?: json
        } else {
            OpLogUtil.d("ABModelTest", "检测到未压缩数据，直接使用")
            json
        }

        // A non-empty result always returns from inside this block, either parsed data or null on
        // error, so the warning below is reached only when decompression produced an empty string.
        if (!decompressedJson.isNullOrEmpty()) {
            return try {
                val abData = AbConfigGson.gson.fromJson(decompressedJson, AbData::class.java)
                OpLogUtil.d("ABModelTest", "从缓存读取配置成功")
                abData
            } catch (e: Exception) {
                OpLogUtil.e("ABModelTest", "解析缓存数据失败", e)
                null
            }
        }
        OpLogUtil.w("ABModelTest", "解压后的数据为空")
        return null
    }

    /**
     * 归一化 GAID：去除首尾空白，为空或全零时返回空串
     */
    private fun normalizeId(raw: String?): String {
        // For example, " abc-123 " becomes "abc-123", while null, blank input or the all-zero ID
        // becomes "".
        val id = raw?.trim().orEmpty()
        if (id.isEmpty() || id.equals(ZERO_GAID, ignoreCase = true)) {
            return ""
        }
        return id
    }

    /**
     * 统一启动 AB 分组：
     * 由 AbConfigManager 作为入口管理分组初始化/重分组
     */
    fun refreshGroup(abConfigReader: AbConfigReader, forceRegroup: Boolean = false) {
        // Returns immediately. Initialization runs later in the scope with an empty completion
        // callback, so the caller gets no signal of success, and failures are only logged.
        scope.launch {
            try {
                AbGroupManager.initialize(
                    application = application,
                    configManager = this@AbConfigManager,
                    configReader = abConfigReader,
                    forceReprocess = forceRegroup
                ) { }
            } catch (e: Exception) {
                OpLogUtil.e("ABModelTest", "fetchAndGroup 执行失败", e)
            }
        }
    }

    /**
     * 确保 DuId 已就绪：读本地 → 缺失则网络请求 → 异常只记录日志。
     */
    fun ensureDuid() {
        // On a local hit, userDuId is set before this method returns. On a miss, it is set only
        // when the launched request succeeds, so it may still be unset right after the call.
        val local = sp.getString("op_bi_duid", "")
        if (!local.isNullOrEmpty()) {
            OpLogUtil.d("ABModelTest", "【duid】用户已存在 DUID = $local")
            SdkRuntimeParam.userDuId = local
            return
        }
        OpLogUtil.d("ABModelTest", "【duid】本地不存在，发起网络请求")

        scope.launch {
            try {
                val androidId = DeviceUtils.getAndroidId(application)
                // getAdId never throws and may return "", in which case the DUID request is still
                // sent with an empty ad ID.
                val adId = getAdId()
                val duidData = requestClient.fetchDuid(androidId, adId, config.isDebug)
                val duid = duidData.duid
                // The DUID is persisted before the runtime param is set, so later calls take the
                // local path even if this launch is cancelled afterwards.
                sp.putString("op_bi_duid", duid)
                OpLogUtil.d("ABModelTest", "【duid】获取网络请求成功：  $duid")
                SdkRuntimeParam.userDuId = duid
            } catch (e: Exception) {
                OpLogUtil.e("ABModelTest", "获取配置时发生异常", e)
            }
        }
    }

    /**
     * 构建最终的 AbData 配置对象
     */
    fun buildConfig(
        abConfigReader: AbConfigReader,
        version: Int
    ): AbData? {
        // 1. 读取 layer 配置
        val layerJson = abConfigReader.readConfigFile(application, "op_sdk_ab_layer_config.json")
        // The layer, param and example files are read in that order, and a missing or empty file
        // stops the build with null. The version is not read here; callers pass it in, typically
        // from readVersion.
        if (layerJson.isNullOrEmpty()) {
            OpLogUtil.e("ABModelTest", "读取 layer 配置文件失败: op_sdk_ab_layer_config.json")
            return null
        }
        val layerConfig = parseLayers(layerJson)
        if (layerConfig == null) {
            OpLogUtil.e("ABModelTest", "解析 layer 配置失败")
            return null
        }

        OpLogUtil.d("ABModelTest", "当前读取配置的 version: $version")
        // 2. 读取 param 配置
        val paramJson = abConfigReader.readConfigFile(application, "op_sdk_ab_param_config.json")
        if (paramJson.isNullOrEmpty()) {
            OpLogUtil.e("ABModelTest", "读取 param 配置文件失败: op_sdk_ab_param_config.json")
            return null
        }

        // 3. 读取 example 配置
        val exampleJson = abConfigReader.readConfigFile(application, "op_sdk_ab_example_config.json")
        if (exampleJson.isNullOrEmpty()) {
            OpLogUtil.e("ABModelTest", "读取 example 配置文件失败: op_sdk_ab_example_config.json")
            return null
        }

        OpLogUtil.d("ABModelTest", "开始解析 param 和 example 配置数据")

        // Parsing starts only after all three files are known to be non-empty. Parse errors in
        // params or experiments yield empty lists rather than null.
        val params = parseParams(paramJson)
        val experiments = parseExperiments(exampleJson)
        return AbData(
            blankFlow = layerConfig.blankFlow,
            experiment = experiments,
            layer = layerConfig.layer,
            params = params,
            positiveFlow = layerConfig.positiveFlow,
            version = version
        )
    }

    /**
     * Kept only in memory. fetchConfigAsync sets it to the bucket-resolved network data, and it is
     * null until a successful fetch or an explicit set.
     */
    fun getCachedConfig(): AbData? = cachedConfig

    fun setCachedConfig(abData: AbData) {
        this.cachedConfig = abData
    }

    /**
     * Returns -1 for a missing file, a reader exception or malformed JSON, and returns 0 for valid
     * JSON without a "version" field.
     */
    fun readVersion(abConfigReader: AbConfigReader): Int {
        return try {
            val versionJson = abConfigReader.readConfigFile(application, "op_sdk_ab_version_config.json")
            if (versionJson.isNullOrEmpty()) {
                OpLogUtil.e("ABModelTest", "读取 version 配置文件失败: op_sdk_ab_version_config.json")
                -1
            } else {
                parseVersion(versionJson)
            }
        } catch (e: Exception) {
            OpLogUtil.e("ABModelTest", "解析 version 配置失败", e)
            -1
        }
    }

    /**
     * 网络配置回调到达后：若远端 version 与本地已应用 version 相同则跳过，否则用内存中的 [AbData] 重新分组。
     */
    fun regroupIfChanged(abData: AbData?) {
        // The null check runs synchronously on the caller's thread; only the version comparison
        // and regrouping run in the scope.
        if (abData == null) {
            OpLogUtil.d("ABModelTest", "网络配置为空，跳过分组更新")
            return
        }
        scope.launch {
            try {
                // Compares against the last applied version, not lantavia_ab_http_version. Any
                // difference, including a lower remote version, triggers a regroup. When nothing
                // has been applied yet, -1 never matches a parsed version.
                val appliedVersion = sp.getInt("lantavia_ab_last_version", -1)
                OpLogUtil.d("ABModelTest", "网络配置回调: version=${abData.version}, 已应用 version=$appliedVersion")
                if (abData.version == appliedVersion) {
                    OpLogUtil.d("ABModelTest", "网络配置 version 未变化，跳过重新分组")
                    return@launch
                }
                // The AbData is passed exactly as received; whether its buckets are resolved
                // depends on the caller, for example the normalized value from fetchConfigAsync.
                AbGroupManager.regroupFromNetwork(application, abData)
            } catch (e: Exception) {
                OpLogUtil.e("ABModelTest", "应用网络配置并重新分组失败", e)
            }
        }
    }

    /**
     * 异步获取网络配置
     * 使用协程异步执行，通过回调返回结果
     * 
     * @param callback 回调函数，返回 AbData? 对象，null 表示获取失败或没有新配置
     */
    fun fetchConfigAsync(callback: (AbData?) -> Unit) {
        // The callback runs on an IO thread inside this scope, so callers that touch UI must
        // switch threads themselves.
        scope.launch {
            var delivered = false
            try {
                // The builder sends lantavia_ab_last_version, or -1 if it was never stored, so the
                // server sees the applied version.
                val builder = buildRequestBuilder()
                val networkData = requestWithRetry(builder)
                if (networkData == null) {
                    OpLogUtil.d("ABModelTest", "网络配置不可用，交由启动流程使用本地数据重算")
                    delivered = true
                    callback(null)
                    return@launch
                }
                val version = networkData.version
                // The raw network data, not the bucket-resolved copy, is serialized and persisted.
                val originalJson = GsonUtil.gson.toJson(networkData)

                val compressedData = CompressionUtil.compress(originalJson)
                // The version goes to "lantavia_ab_http_version", which records what was
                // downloaded. The request builder and regroupIfChanged read
                // "lantavia_ab_last_version" instead.
                sp.putInt("lantavia_ab_http_version", version)
                if (compressedData != null) {
                    sp.putString("lantavia_ab_http_data_content", compressedData)
                    OpLogUtil.d("ABModelTest", "配置数据已压缩并存储到缓存 (version=$version)")
                } else {
                    OpLogUtil.w("ABModelTest", "压缩失败，存储原始数据")
                    sp.putString("lantavia_ab_http_data_content", originalJson)
                }

                // 日志
                if (builder.logDebug) {
                    OpLogUtil.d("ABModelTest", "获取的配置数据 : \n ${GsonUtil.prettyGson.toJson(networkData)}")
                }

                // 网络配置同样经过 withResolvedBuckets 处理
                val normalized = networkData.withResolvedBuckets()

                // The in-memory cache is updated before the callback, so getCachedConfig returns
                // this same object while the callback runs.
                setCachedConfig(normalized)
                delivered = true
                callback(normalized)
            } catch (e: Exception) {
                // Every path ends in exactly one callback call. If the callback itself throws, it
                // is not called again.
                OpLogUtil.e("ABModelTest", "获取配置时发生异常", e)
                if (!delivered) callback(null)
            }
        }
    }

    /**
     * 请求网络配置并重试：
     * 1) 仅当 code=200 时视为成功并返回 data（data 仍可能为 null）
     * 2) 每次重试间隔 1 秒，最多请求 2 次
     */
    private suspend fun requestWithRetry(builder: AbUnitConfigRequestBuilder): AbData? {
        // Example trace: attempt 1 returns code 500 and pauses 1000 ms, then attempt 2 throws, so
        // lastError is set and null is returned. When both an exception and a non-200 code
        // occurred, the final log shows only the exception.
        var lastError: Exception? = null
        var lastCode = -1
        var lastMsg = ""
        repeat(RETRY_COUNT) { index ->
            try {
                val result: AbConfigResult = requestClient.loadAbConfig(builder)
                if (result.code == HTTP_OK_CODE) {
                    // code=200 但 data 为空也不再重试，直接返回（而非 exhausted warn）
                    if (result.abData == null) {
                        OpLogUtil.w(
                            "ABModelTest",
                            "网络配置 code=200 但 data 为空，不再重试 attempt=${index + 1}, msg=${result.errorMessage}"
                        )
                    }
                    return result.abData
                }
                lastCode = result.code
                lastMsg = result.errorMessage
                OpLogUtil.w(
                    "ABModelTest",
                    "网络配置 code!=200，准备重试 attempt=${index + 1}, code=$lastCode, msg=$lastMsg"
                )
            } catch (e: Exception) {
                lastError = e
                OpLogUtil.w("ABModelTest", "网络配置请求异常，准备重试 attempt=${index + 1}", e)
            }
            // No pause follows the last attempt, so giving up does not add another second. delay
            // is also a cancellation point if the scope is cancelled.
            if (index < RETRY_COUNT - 1) delay(RETRY_DELAY_MS)
        }

        if (lastError != null) {
            OpLogUtil.e("ABModelTest", "网络配置请求耗尽重试", lastError)
        } else {
            OpLogUtil.e(
                "ABModelTest",
                "网络配置请求耗尽重试: lastCode=$lastCode, lastMsg=$lastMsg"
            )
        }
        return null
    }

    /**
     * 获取广告 ID（GAID/OAID）：与 [DeviceUtils.getOaidGlobal] 一致优先使用已缓存的归一化 id；
     * 否则通过 AdvertisingIdClient 同步拉取，若成功则写回 [DeviceUtils.setOaidGlobal] 供后续调用复用。
     * 耗时的 [AdvertisingIdClient.getAdvertisingIdInfo] 在 IO 协程执行，避免阻塞调用方所在协程。
     */
    private suspend fun getAdId(): String {
        // A cached ID is normalized before use, so a blank or all-zero cached value falls through
        // to AdvertisingIdClient instead of being returned.
        normalizeId(DeviceUtils.getOaidGlobal()).takeIf { it.isNotEmpty() }?.let { return it }

        // The blocking lookup is moved to the IO dispatcher even when getAdId is called from
        // another dispatcher.
        return withContext(Dispatchers.IO) {
            try {
                val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(application.applicationContext)
                val raw = adInfo.id?.trim().orEmpty()
                val normalized = normalizeId(raw)
                if (normalized.isNotEmpty()) {
                    DeviceUtils.setOaidGlobal(normalized)
                    return@withContext normalized
                }
                // Raw is already trimmed, so whitespace around the all-zero ID still matches. This
                // branch and the empty-id branch only log, and both return "".
                if (raw.equals(ZERO_GAID, ignoreCase = true)) {
                    OpLogUtil.d("ABModelTest", "AdvertisingIdClient 返回全零 GAID，接口传空")
                    return@withContext normalized
                }
                if (raw.isEmpty()) {
                    OpLogUtil.w("ABModelTest", "AdvertisingIdClient 返回空 id")
                }
                normalized
            } catch (e: Exception) {
                // Any exception results in an empty ID, so DUID requests still proceed without an
                // advertising ID.
                OpLogUtil.w("ABModelTest", "通过 AdvertisingIdClient 获取广告 ID 失败: ${e.message}")
                ""
            }
        }
    }

    private fun buildRequestBuilder(): AbUnitConfigRequestBuilder {
        // Yields -1 when no version has been applied yet or after setAbGroupId removed the key. A
        // null appId is sent as an empty string.
        val version = sp.getInt("lantavia_ab_last_version", -1)
        return AbUnitConfigRequestBuilder(
            version = version,
            productId = config.appId ?: "",
            logDebug = config.isLogEnabled
        )
    }

    @Deprecated(message = "仅供测试用")
    fun setAbGroupId(abGroupId: Int) {
        // The valid range is 0 to 999 inclusive: for example, -1 or 1000 is rejected with only a
        // log, and nothing is changed.
        if (abGroupId < 0 || abGroupId >= 1000) {
            OpLogUtil.e("ABModelTest", "abGroupId 必须在 0-999 范围内: $abGroupId")
            return
        }

        try {
            OpLogUtil.d("ABModelTest", "开始设置 AB Group ID: $abGroupId")

            // 1. 保存新的 AB Group ID
            val sp = OpSPUtils.getInstance()
            // Steps run in order inside one try, so an exception in a later step leaves the new
            // group ID saved while caches and tags may be only partly cleared.
            sp.putInt("lantavia_ab_group_id", abGroupId)
            OpLogUtil.d("ABModelTest", "已保存新的 AB Group ID 到 SP: $abGroupId")

            // 2. 清除所有保存下来的 Tag
            val tagStore = TagStore.getInstance()

            OpLogUtil.d("ABModelTest", "读取本地 ")
            // 再清除所有 Tag
            tagStore.clearTags()
            OpLogUtil.d("ABModelTest", "已清除所有 Tag")

            // 3. 调用 AbGroupManager.setAbGroupId()
            AbGroupManager.setAbGroupId(abGroupId)

            // 4. 清除所有参数结果缓存 三个字段 都删除掉，包括 lantavia_ab_parameter_result_cache
            sp.remove("lantavia_ab_parameter_result_cache")
            // Removing the applied version makes the next request send -1 and makes
            // regroupIfChanged treat any remote version as a change.
            sp.remove("lantavia_ab_last_version")
            sp.remove("lantavia_ab_dyeing_tags")
            OpLogUtil.d("ABModelTest", "已清除参数结果缓存")
            AbUrlConfig.setHttpDebugFlag(true)
            // 5. 重新分组
            refreshGroup(AbConfigReader.create())
            // refreshGroup only launches the work, so this log is written before the regrouping
            // has actually run.
            OpLogUtil.d("ABModelTest", "已重新计算参数")
        } catch (e: Exception) {
            // Only exceptions from inside the try reach here; an out-of-range ID has already
            // returned above.
            OpLogUtil.e("ABModelTest", "设置 AB Group ID 失败", e)
        }
    }
}
