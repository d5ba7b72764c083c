/*
 * Loads the GRT revenue value rules once per cold start and hands the rules JSON to
 * GrtValueRulesJsonParser, trying the network first, then the last cached network response, then
 * the bundled assets. fetchOnColdStart waits for BaseConfigManager, syncs the product id and
 * starts a coroutine on the IO scope. The request carries the client's stored rules version; a
 * response with rules is compressed, cached with its version and applied. A stored schema marker
 * below CURRENT_RULES_SCHEMA_VERSION forces the version sent to -1 until a network apply succeeds.
 */
package com.game.opsdk.business.manager

import android.app.Application
import com.game.opsdk.business.config.GrtApiEnvironment
import com.game.opsdk.business.grtevent.BusinessGrtRevenueHandler
import com.game.opsdk.business.grtevent.GrtConfigParam
import com.game.opsdk.business.grtevent.GrtValueRulesJsonParser
import com.game.opsdk.business.network.GrtConfigService
import com.game.opsdk.core.config.BaseConfigManager
import com.game.opsdk.utils.CompressionUtil
import com.game.opsdk.utils.OpSPUtils
import com.game.opsdk.utils.log.OpLogUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 冷启动拉取 GRT 金额规则。
 *
 * 优先级：网络请求 → 本地网络缓存 → assets。
 * 网络请求依赖 productId，并在 BaseConfigManager 初始化后发起。
 */
object GrtConfigManager {

    private const val TAG = "GrtConfigManager"
    /**
     * Holds the rules array JSON from the last successful network response, compressed when
     * CompressionUtil.compress succeeds, otherwise plain.
     */
    internal const val KEY_HTTP_DATA = "lantavia_grt_http_data"
    internal const val KEY_HTTP_VERSION = "lantavia_grt_http_version"
    /** 规则数组 JSON schema 版本；低于当前版本时强制全量拉取 */
    internal const val KEY_RULES_SCHEMA_VERSION = "lantavia_grt_rules_schema_version"
    /**
     * Raising this makes every client whose stored marker is lower send version -1 on its next
     * request.
     */
    internal const val CURRENT_RULES_SCHEMA_VERSION = 1

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later launches still
     * run.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val spUtils: OpSPUtils = OpSPUtils.getInstance()

    /**
     * The product id is synced before launchFetch because fetchFromNetwork reads it through
     * resolveProductId; when BaseConfigManager is not ready, both steps run in its initialization
     * callback.
     */
    fun fetchOnColdStart(application: Application) {
        if (BaseConfigManager.isInitialized) {
            BusinessGrtRevenueHandler.syncProductIdFromConfig()
            launchFetch(application)
        } else {
            BaseConfigManager.initializeAsync(application) {
                BusinessGrtRevenueHandler.syncProductIdFromConfig()
                launchFetch(application)
            }
        }
    }

    private fun launchFetch(application: Application) {
        scope.launch {
            try {
                // fetchFromNetwork already tries the cache on failure, so a false result here
                // leads to the cache being tried again before assets.
                if (fetchFromNetwork()) {
                    OpLogUtil.d(TAG, "GRT 使用网络配置")
                    return@launch
                }
                OpLogUtil.d(TAG, "GRT 使用本地网络缓存")
                if (loadFromNetworkCache()) {
                    OpLogUtil.d(TAG, "GRT 使用本地网络缓存")
                    return@launch
                }
                OpLogUtil.d(TAG, "GRT 回退 assets 配置")
                GrtValueRulesJsonParser.readFromAssets(application)
            } catch (e: Exception) {
                // Any exception from the network service or parser still ends with the cache or
                // assets being applied.
                OpLogUtil.e(TAG, "GRT 配置加载异常", e)
                if (!loadFromNetworkCache()) {
                    GrtValueRulesJsonParser.readFromAssets(application)
                }
            }
        }
    }

    /**
     * 拉取网络配置，成功后缓存 rules 原文并应用，返回 true。
     * 请求失败或 rules 为空时尝试本地网络缓存，均不可用返回 false（调用方可回退 assets）。
     */
    internal suspend fun fetchFromNetwork(): Boolean {
        val productId = resolveProductId()
        // Both the configured id and the app release id were blank after trimming, so no request
        // can be made.
        if (productId.isEmpty()) {
            OpLogUtil.w(TAG, "productId 为空，跳过 GRT 网络请求")
            return false
        }
        val clientVersion = resolveClientConfigVersion()
        val isTest = GrtApiEnvironment.isTestBackend()
        val service = GrtConfigService.create(isTest)
        val result = service.fetchConfig(productId, clientVersion, isTest)
        if (result == null) {
            OpLogUtil.w(TAG, "GRT 网络请求失败，没有数据，尝试本地缓存")
            return loadFromNetworkCache()
        }
        val data = result.config.data
        if (data.isNullOrEmpty()) {
            OpLogUtil.d(TAG, "GRT 网络 rules 为空(version=${result.config.version})，尝试本地缓存")
            return loadFromNetworkCache()
        }
        // Keeps a positive server version, otherwise stores the version sent: server 0 and client
        // 4 store 4, but client -1 stores -1, and hasNetworkCache then treats the saved data as
        // absent.
        val version = if (result.config.version > 0) result.config.version else clientVersion
        OpLogUtil.json(TAG, result.rawRulesJson)
        saveNetworkCache(result.rawRulesJson, version)
        GrtValueRulesJsonParser.applyRules(result.rawRulesJson)
        // Set only here, so loading from the cache or assets never ends the forced full fetch.
        markRulesSchemaUpToDate()
        return true
    }

    /** 记录本地 assets 规则版本，供网络请求判断是否需拉取 */
    fun saveAssetsVersion(version: Int) {
        // Zero or negative versions are ignored so they cannot overwrite a valid stored one.
        if (version > 0) {
            spUtils.putInt("lantavia_grt_assets_version", version)
        }
    }

    /** 取 max(http, assets)，无有效版本或 schema 过期时返回 -1 */
    fun resolveClientConfigVersion(): Int {
        if (needsRulesSchemaRefresh()) {
            OpLogUtil.d(
                TAG,
                "GRT 规则缓存 schema 过期，强制全量拉取：local=${storedRulesSchemaVersion()} " +
                    "current=$CURRENT_RULES_SCHEMA_VERSION"
            )
            return -1
        }
        val httpVersion = spUtils.getInt(KEY_HTTP_VERSION, -1)
        val assetsVersion = spUtils.getInt("lantavia_grt_assets_version", -1)
        // For example, http 3 and assets 5 give 5; both missing give -1, and a maximum of 0 also
        // becomes -1.
        return maxOf(httpVersion, assetsVersion).takeIf { it > 0 } ?: -1
    }

    fun hasNetworkCache(): Boolean {
        val http = spUtils.getString(KEY_HTTP_DATA, "")
        val version = spUtils.getInt(KEY_HTTP_VERSION, -1)
        // Counts as a cache only with non-empty data and a positive version.
        return !http.isNullOrEmpty() && version > 0
    }

    /**
     * 读取本地网络缓存（压缩/原文均支持）并应用规则。
     */
    internal fun loadFromNetworkCache(): Boolean {
        if (!hasNetworkCache()) {
            OpLogUtil.d(TAG, "GRT 无本地网络缓存")
            return false
        }
        val cached = spUtils.getString(KEY_HTTP_DATA, "") ?: return false
        val rawJson = decodeNetworkCache(cached) ?: return false
        OpLogUtil.d(TAG, "GRT 使用本地网络缓存")
        GrtValueRulesJsonParser.applyRules(rawJson)
        return true
    }

    private fun saveNetworkCache(rulesArrayJson: String, version: Int) {
        // A null from compress stores the plain JSON, which decodeNetworkCache later sees as not
        // compressed.
        val toStore = CompressionUtil.compress(rulesArrayJson) ?: rulesArrayJson
        spUtils.putString(KEY_HTTP_DATA, toStore)
        spUtils.putInt(KEY_HTTP_VERSION, version)
        OpLogUtil.d(TAG, "GRT 网络配置已缓存 version=$version")
    }

    private fun needsRulesSchemaRefresh(): Boolean =
        storedRulesSchemaVersion() < CURRENT_RULES_SCHEMA_VERSION

    private fun storedRulesSchemaVersion(): Int =
        spUtils.getInt(KEY_RULES_SCHEMA_VERSION, 0)

    private fun markRulesSchemaUpToDate() {
        spUtils.putInt(KEY_RULES_SCHEMA_VERSION, CURRENT_RULES_SCHEMA_VERSION)
    }

    /** 兼容压缩存储与明文 JSON 缓存；解压失败时按原文处理 */
    private fun decodeNetworkCache(cached: String): String? =
        if (CompressionUtil.isCompressed(cached)) {
            // If decompression returns null, the stored string is passed on unchanged.
            CompressionUtil.decompress(cached) ?: cached
        } else {
            cached
        }

    /**
     * Prefers the trimmed GrtConfigParam.productId, then the app's trimmed releaseProductId, and
     * yields an empty string when neither is set.
     */
    private fun resolveProductId(): String =
        (GrtConfigParam.productId?.trim() ?: "").ifEmpty {
            BaseConfigManager.getApp()?.releaseProductId?.trim().orEmpty()
        }
}
