/*
 * Builds the in-memory ad plans from a remote configuration, with a disk cache and a bundled
 * assets file as fallbacks. At startup it migrates old preference keys, makes one network fetch,
 * and on success writes the result to disk. Otherwise it picks the local copy with the newer
 * version, resolves it into per-type plans for AdPlanManager, reports core init and calls
 * onConfigReady on the main thread. getAdData serves plans and, once 30 minutes have passed since
 * the last good fetch, starts one silent background refresh. An attribution-ready event can
 * re-resolve the last network data one time.
 */
package com.game.opsdk.ad.manager

import android.app.Application
import analytics2.AdAppInfo
import com.game.opsdk.ad.core.AdType
import com.game.opsdk.ad.model.OPAdData
import com.game.opsdk.ad.model.OPNetWorkAdData
import com.game.opsdk.ad.network.AdUnitConfigRequest
import com.game.opsdk.core.bootstrap.AttributionReadyEvent
import com.game.opsdk.core.bootstrap.SdkEventBus
import com.game.opsdk.core.config.BaseConfigManager
import com.game.opsdk.network.api.OPNetworkApi
import com.game.opsdk.network.config.NetworkConfig
import com.game.opsdk.utils.GsonUtil
import com.game.opsdk.utils.OpSPUtils
import com.game.opsdk.utils.log.OpLogUtil
import com.google.gson.JsonObject
import ad.analytics.model.AdConfigFetchCoroutine
import ad.analytics.model.AdConfigRepository
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AdConfigManager(
    private val application: Application,
    val planManager: AdPlanManager,
    private val isDebug: Boolean = false
) {

    /**
     * SupervisorJob keeps a failure in one launched job (startup, refresh or attribution
     * recalculation) from cancelling the others. No method here cancels this scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private val configService: AdConfigRepository = AdConfigRepository(
        isDebug, OPNetworkApi.createWithConfig(NetworkConfig(
            isDebug = isDebug
        ))
    )

    internal val diskCache = AdNetworkConfigCache(application)
    /**
     * Turns OPNetWorkAdData into the per-type plan map plus a hadNeedDelay flag. The startup path,
     * the silent refresh and the attribution recalculation all use it.
     */
    private val planResolver = AdPlanResolver(application)

    // assets 版本号，构造时读取一次，本地生效版本取 max(SP, assetsVersion)
    private val assetsVersion: Int = loadAssetsVersion()

    // 最近一次成功刷新拿到数据的时间，用于判断是否跨过 30 分钟窗口
    @Volatile internal var lastSuccessfulFetchMs: Long = System.currentTimeMillis()

    // 防并发标志：CAS 保证同一时刻只有一个刷新任务在跑
    internal val isRefreshing = AtomicBoolean(false)

    // 归因变更后重算标志：True = 已处理，保证同次进程只触发一次重算
    private val attributionRecalcDone = AtomicBoolean(false)

    // 内存缓存：记录最新从网络拉取到的广告池数据，用于延迟分流重算
    @Volatile internal var cachedNetworkData: OPNetWorkAdData? = null

    /**
     * Runs only at the end of calculateAndPreload, so it fires after a startup fetch or local
     * fallback. The silent refresh and the attribution recalculation do not call it. It must be
     * assigned before startupFetch finishes, or that notification is missed.
     */
    var onConfigReady: (() -> Unit)? = null


    /**
     * Subscribes during construction, so events may arrive before startupFetch has cached any
     * data. Events of other types are only logged.
     */
    init {
        // 监听归因就绪事件，必要时重算一次广告计划
        SdkEventBus.subscribe { event ->
            OpLogUtil.d("OPAdLog", "[AD-CFG] 归因数据就绪 ")
            if (event is AttributionReadyEvent) {
                OpLogUtil.d("OPAdLog", "[AD-CFG] 归因数据就绪（isLive=${event.isLive}） ")
                // cachedNetworkData is set only by a successful network fetch. When startup used
                // the disk or assets fallback, the event is ignored and the flag stays unset.
                val data = cachedNetworkData ?: return@subscribe
                // 原子防重：同一次进程只触发一次归因重算
                if (!attributionRecalcDone.getAndSet(true)) {
                    // Only replaces the plans. There is no core-init report and no onConfigReady
                    // call.
                    scope.launch {
                        val allPlans = planResolver.resolveAdConfig(data)
                        planManager.updatePlans(allPlans.plans)
                    }
                }
            }
        }
    }

    fun startupFetch() {
        scope.launch {
            // ① 清理旧版缓存数据
            migrateIfNeeded()
            // Used for logging only. tryFetchOnce reads the effective version again for the
            // request.
            val cachedVersion = loadCachedVersion()
            OpLogUtil.d("OPAdLog", "[AD-CFG] 本地生效版本 cachedVersion=$cachedVersion ")

            // ② 优先网络拉取最新配置
            when (val networkResult = tryFetchOnce()) {
                is AdSuccess -> {
                    // 成功直接用最新数据更新
                    lastSuccessfulFetchMs = System.currentTimeMillis()
                    // The data is cached in memory before resolution starts, so an attribution
                    // event that arrives during calculateAndPreload already has data to recompute
                    // from.
                    diskCache.write(networkResult.data)
                    cachedNetworkData = networkResult.data
                    calculateAndPreload(networkResult.data)
                    OpLogUtil.d("OPAdLog", "[AD-CFG] 网络广告配置拉取成功 version=${networkResult.data.version} fetchVersion=${cachedVersion} ")
                    // Returning here skips the local fallback below. The Empty and Error branches
                    // both fall through to it.
                    return@launch
                }

                is EmptyFetchResult -> {
                    // 接口正常但无新数据：版本未变，使用本地配置
                    lastSuccessfulFetchMs = System.currentTimeMillis()
                    OpLogUtil.d("OPAdLog", "[AD-CFG] 接口正常但无新数据，版本（fetchVersion=${cachedVersion}）未变，使用本地配置 ")
                }

                is FetchError -> {
                    OpLogUtil.e("OPAdLog", "[AD-CFG] 启动配置获取失败，上报错误事件 version(${cachedVersion}) ")
                    reportConfigFetchFailure()
                }
            }

            // ③ 本地回退：选择版本更高者
            val fallback = selectLocalFallback()
            if (fallback != null) {
                calculateAndPreload(fallback.data)
                OpLogUtil.d("OPAdLog", "[AD-CFG] 使用本地配置 source=${fallback.source} ")
            } else {
                OpLogUtil.e("OPAdLog", "[AD-CFG] 本地配置均不可用，无广告计划 ")
            }
        }
    }

    /**
     * Resolves the data, installs the plans, settles the attribution flag, reports core init with
     * the type-to-adUnitId placements, and then suspends until onConfigReady has run on Main.
     */
    internal suspend fun calculateAndPreload(data: OPNetWorkAdData) {
        val resolved = planResolver.resolveAdConfig(data)
        OpLogUtil.d("OPAdLog", "[AD-CFG] 计划解析完成：共 ${resolved.plans.size} 种广告类型 types=${resolved.plans.keys} hadNeedDelay=${resolved.hadNeedDelay}")
        planManager.updatePlans(resolved.plans)

        // hadNeedDelay 分流
        // false => 无需等待归因，直接标记，跳过后续重算
        // true  => 保留 attributionRecalcDone 标志，由归因就绪事件触发一次重算
        if (!resolved.hadNeedDelay) {
            // Marking the flag done here makes any later attribution event skip recalculation.
            // When hadNeedDelay is true, the flag stays false so one event can re-resolve.
            attributionRecalcDone.set(true)
        }

        // For example, a plan map with two ad types reports two entries, each keyed by type with
        // that plan's adUnitId.
        val placements = resolved.plans.mapValues { (_, p) -> p.adUnitId }
        val typesStr = resolved.plans.keys.joinToString(",")
        OpLogUtil.d("OPAdLog", "[AD-CFG] 上报 core_init placements=$placements version=${data.version}")
        com.game.opsdk.ad.report.AdEventReporter.reportCoreInit(
            configVersion = data.version,
            planTypes = typesStr,
            placements = placements
        )

        // 回调切换到 Main 线程执行
        withContext(Dispatchers.Main) {
            onConfigReady?.invoke()
        }
    }

    /** 仅解析并更新内存中的广告计划，不触发上报，用于后台静默刷新 */
    internal fun calculatePlansOnly(data: OPNetWorkAdData) {
        // Leaves attributionRecalcDone, reporting and the callback untouched. It runs on the IO
        // scope from fetchAndUpdateSilently.
        val resolved = planResolver.resolveAdConfig(data)
        planManager.updatePlans(resolved.plans)
        OpLogUtil.d("OPAdLog", "[AD-CFG] 内存计划静默更新完成，共 ${resolved.plans.size} 种类型 types=${resolved.plans.keys}")
    }

    private fun loadAssetsConfig(): OPNetWorkAdData? {
        return try {
            // A missing file returns null directly. A parse failure or any other exception is
            // logged and also yields null.
            val json = BaseConfigManager.readConfigFromAssets(
                application, "op_sdk_ad_config.json"
            ) ?: return null
            val data = GsonUtil.gson.fromJson(json, OPNetWorkAdData::class.java)
            OpLogUtil.d("OPAdLog", "[AD-CFG] assets 配置读取成功 version=${data.version} ")
            data
        } catch (e: Exception) {
            OpLogUtil.e("OPAdLog", "[AD-CFG] assets 配置读取失败: ${e.message}")
            null
        }
    }

    // 读取 assets/op_sdk_ad_version_config.json 中的版本号（构造时读取一次）
    private fun loadAssetsVersion(): Int {
        return try {
            // A missing file, an absent "version" field or any exception gives 0. It runs during
            // property initialization, before the init block subscribes.
            val json = BaseConfigManager.readConfigFromAssets(
                application, "op_sdk_ad_version_config.json"
            ) ?: return 0
            GsonUtil.gson.fromJson(json, JsonObject::class.java).get("version")?.asInt ?: 0
        } catch (e: Exception) {
            OpLogUtil.e("OPAdLog", "[AD-CFG] 读取 assets 版本配置失败: ${e.message}")
            0
        }
    }

    // 本地生效版本 = max(SP 记录版本, assets 版本)
    internal fun loadCachedVersion(): Int {
        // For example, SP 4 with assets 6 gives 6. This value is sent as the request version, so a
        // bundled newer config counts as already held.
        return maxOf(OpSPUtils.getInstance().getInt("ad_config_version", 0), assetsVersion)
    }

    /** 数据版本低于 2 时清理旧版广告缓存键并清空 eCPM 缓存 */
    internal fun migrateIfNeeded() {
        val sp = OpSPUtils.getInstance()
        val currentDataVersion = sp.getInt("ad_data_version", 0)
        // Once the marker is 2 or higher, every later start returns here immediately.
        if (currentDataVersion >= 2) return
        OpLogUtil.d("OPAdLog", "[AD-CFG] 数据迁移开始：v$currentDataVersion → v2")
        // Without SharedPreferences it returns before writing the marker, so the migration is
        // attempted again on the next start.
        val prefs = sp.sharedPreferences ?: return
        val prefixes = listOf(
            "ad_unit_config_",
            "ad_unit_etag_",
            "ad_unit_cache_time_",
            "ad_ecpm_",
            "ad_show_count_"
        )
        val keysToRemove = prefs.all.keys.filter { key ->
            prefixes.any { prefix -> key.startsWith(prefix) }
        }
        if (keysToRemove.isNotEmpty()) {
            val editor = prefs.edit()
            keysToRemove.forEach { editor.remove(it) }
            editor.apply()
            OpLogUtil.d("OPAdLog", "[AD-CFG] 旧版缓存已清理：${keysToRemove.size} 条记录 keys=$keysToRemove")
        }
        // The eCPM cache is cleared even when no prefixed keys were found.
        com.game.opsdk.ad.waterfall.EcpmCache.clear()
        // The marker is written last, so an interrupted migration repeats in full next time.
        sp.putInt("ad_data_version", 2)
        OpLogUtil.d("OPAdLog", "[AD-CFG] 数据迁移完成：v$currentDataVersion → v2")
    }

    private fun reportConfigFetchFailure() {
        OpLogUtil.e("OPAdLog", "[AD-CFG] ===== 广告配置获取彻底失败，上报错误事件 =====")
        com.game.opsdk.ad.report.AdEventReporter.reportConfigUpdateError(
            "0",
            "启动配置获取失败"
        )
    }

    // 将当前使用的版本号保存到 SP
    private fun saveCachedVersion(version: Int) {
        // Zero or negative versions are not stored, so SP keeps its previous value.
        if (version > 0) {
            OpSPUtils.getInstance().putInt("ad_config_version", version)
        }
    }

    // ========== 本地回退 ==========

    internal fun selectLocalFallback(): LocalFallbackResult? {
        // Compares the raw SP value, not loadCachedVersion. Ties go to assets: SP 3 with assets 3
        // picks assets, while SP 5 with assets 3 picks disk.
        val spVersion = OpSPUtils.getInstance().getInt("ad_config_version", 0)
        OpLogUtil.d("OPAdLog", "[AD-CFG] 本地版本对比：磁盘缓存 version=$spVersion，assets version=$assetsVersion")

        return if (spVersion > assetsVersion) {
            OpLogUtil.d("OPAdLog", "[AD-CFG] 选择磁盘缓存（version 更新）")
            // If the preferred source fails to load, the other one is tried. The result is null
            // only when both fail.
            val data = diskCache.read()
            if (data != null) {
                LocalFallbackResult(data, "disk_cache")
            } else {
                val assetsData = loadAssetsConfig()
                if (assetsData != null) {
                    OpLogUtil.w("OPAdLog", "[AD-CFG] 磁盘缓存读取失败，回退到 assets")
                    LocalFallbackResult(assetsData, "assets")
                } else null
            }
        } else {
            OpLogUtil.d("OPAdLog", "[AD-CFG] 选择 assets（version 不旧于磁盘缓存）")
            val data = loadAssetsConfig()
            if (data != null) return LocalFallbackResult(data, "assets")

            val cacheData = diskCache.read()
            if (cacheData != null) {
                OpLogUtil.w("OPAdLog", "[AD-CFG] assets 读取失败，回退到磁盘缓存")
                LocalFallbackResult(cacheData, "disk_cache")
            } else null
        }
    }

    // ========== 定时刷新 ==========

    private fun triggerRefreshIfStale() {
        val elapsed = System.currentTimeMillis() - lastSuccessfulFetchMs
        // The window is 1,800,000 ms. A fetch 1,799,999 ms ago returns here, and one 1,800,000 ms
        // ago proceeds.
        if (elapsed < 30 * 60 * 1000L) return
        // Only the caller that flips false to true launches. Others return until the running
        // refresh clears the flag.
        if (!isRefreshing.compareAndSet(false, true)) {
            OpLogUtil.d("OPAdLog", "[AD-CFG] 30分钟已到，刷新进行中，跳过重复触发")
            return
        }
        scope.launch {
            OpLogUtil.d("OPAdLog", "[AD-CFG] 30分钟已到，刷新定时器重置，发起后台静默刷新（距上次成功拉取 ${elapsed / 1000} 秒） ")
            try {
                fetchAndUpdateSilently()
            } finally {
                // Reset in finally so a thrown or cancelled refresh does not block all future
                // refreshes.
                isRefreshing.set(false)
            }
        }
    }

    internal suspend fun fetchAndUpdateSilently() {
        when (val result = tryFetchOnce()) {
            is AdSuccess -> {
                // 成功：更新最近成功时间，写盘，仅更新内存计划（不重报，不回调）
                lastSuccessfulFetchMs = System.currentTimeMillis()
                diskCache.write(result.data)
                cachedNetworkData = result.data       // 同步内存缓存，保后续延迟重算用最新数据
                calculatePlansOnly(result.data)
                OpLogUtil.d("OPAdLog", "[AD-CFG] 后台刷新成功，新 version=${result.data.version}")
            }

            is EmptyFetchResult -> {
                // 接口正常但无新数据（版本未变）
                // 刷新 lastSuccessfulFetchMs 重置超时窗口
                lastSuccessfulFetchMs = System.currentTimeMillis()
                OpLogUtil.d("OPAdLog", "[AD-CFG] 后台刷新：接口正常，版本未变，保持当前配置")
            }

            is FetchError -> {
                // 网络异常或业务错误：保持 lastSuccessfulFetchMs 不变
                // 下次 getAdData() 会再次检测超时并重试
                OpLogUtil.e("OPAdLog", "[AD-CFG] 后台刷新：接口异常，保持当前配置")
                // lastSuccessfulFetchMs is left unchanged, so the next getAdData after this
                // refresh completes starts another attempt.
                reportConfigFetchFailure()
            }
        }
    }

    // ========== 主动拉取 ==========

    internal suspend fun tryFetchOnce(): FetchResult {
        // 上报配置请求发起
        com.game.opsdk.ad.report.AdEventReporter.reportConfigRequest()
        val startTimeMs = System.currentTimeMillis()
        // Reports the request before anything that can throw, so every attempt produces a request
        // event and exactly one response event.
        OpLogUtil.d("OPAdLog", "[AD-CFG] 发起网络请求 appId=${AdAppInfo.appId ?: "未配置"} localVersion=${loadCachedVersion()}")
        return try {
            // A missing appId is sent as an empty productId rather than aborting the request.
            val appId = AdAppInfo.appId ?: ""
            val result = AdConfigFetchCoroutine(configService,
                AdUnitConfigRequest(
                    productId = appId,
                    version = loadCachedVersion()
                )
            ).invoke()
            val responseTime = System.currentTimeMillis() - startTimeMs
            val networkData = result.networkData
            when {
                // Returned data counts as success whatever the code is. The 2xx check applies only
                // when networkData is null.
                networkData != null -> {
                    // 请求成功且有新数据
                    saveCachedVersion(networkData.version)
                    OpLogUtil.d("OPAdLog", "[AD-CFG] 网络请求成功 code=${result.code} version=${networkData.version} 耗时=${responseTime}ms ")
                    com.game.opsdk.ad.report.AdEventReporter.reportConfigResponse(
                        result = "success",
                        durationMs = responseTime,
                        version = networkData.version
                    )
                    AdSuccess(networkData)
                }

                // The range is inclusive, so codes 200 through 299 map to Empty and any other code
                // maps to FetchError.
                result.code in 200..299 -> {
                    // 请求正常但无新数据（2xx，版本未变），不记录为异常
                    OpLogUtil.d("OPAdLog", "[AD-CFG] 网络请求正常但无新数据 code=${result.code} 耗时=${responseTime}ms（版本未变）")
                    com.game.opsdk.ad.report.AdEventReporter.reportConfigResponse(
                        result = "empty",
                        durationMs = responseTime
                    )
                    EmptyFetchResult
                }

                else -> {
                    // 非 2xx：请求失败
                    OpLogUtil.e("OPAdLog", "[AD-CFG] 网络请求失败 code=${result.code} msg=${result.msg} 耗时=${responseTime}ms")
                    com.game.opsdk.ad.report.AdEventReporter.reportConfigResponse(
                        result = "error",
                        durationMs = responseTime
                    )
                    FetchError
                }
            }
        } catch (e: Exception) {
            // Any exception from the request or from building it becomes FetchError, with elapsed
            // time measured from the same start.
            val responseTime = System.currentTimeMillis() - startTimeMs
            OpLogUtil.e("OPAdLog", "[AD-CFG] 网络请求异常 msg=${e.message} 耗时=${responseTime}ms")
            com.game.opsdk.ad.report.AdEventReporter.reportConfigResponse(
                result = "error",
                durationMs = responseTime
            )
            FetchError
        }
    }

    // ---- 公开 API ----

    fun clearCache() {
        // The saved ad_config_version is reset, so the next request no longer reports it as
        // localVersion.
        OpSPUtils.getInstance().putInt("ad_config_version", 0)
        // getAdData returns null for every type until another fetch or fallback resolves plans.
        planManager.updatePlans(emptyMap())
        // cachedNetworkData, lastSuccessfulFetchMs and the bundled assets file are untouched, so a
        // later attribution event or fallback can still restore plans.
        diskCache.clear()
        OpLogUtil.d("OPAdLog", "[AD-CFG] 广告配置缓存已清除")
    }

    fun getAdData(adType: AdType): OPAdData? {
        // The refresh runs asynchronously, so this call still returns the current plan. Refreshed
        // plans apply to later calls.
        triggerRefreshIfStale()
        val result = planManager.getPlan(adType)
        OpLogUtil.d("OPAdLog", "[AD-CFG] getAdData adType=${adType.typeName} result=${if (result != null) "命中 planId=${result.planId} adUnitId=${result.adUnitId}" else "无计划"}")
        return result
    }

}
