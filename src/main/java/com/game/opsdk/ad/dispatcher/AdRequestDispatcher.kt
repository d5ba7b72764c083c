/*
 * Routes reward, interstitial and banner load requests for a backend ad unit to ad objects built
 * by registered platform factories, once the "max" provider reports it is initialized. Each entry
 * point turns the unit's waterfall list into AdSourceInfo entries. It then either loads the first
 * MEDIATION source directly or, for reward and interstitial with maxUsrLevelCtrl at 1 and a cached
 * eCPM, first walks sampled NON_BIDDER units one at a time before mediation. With strategy 6666,
 * the first request per unit starts mediation and the walk side by side. The walk shares a
 * BooleanRef and IntRef between recursive calls and listener callbacks so its finish callback
 * fires once. Banner instances are kept per adUnitId in a bounded map, and destroy() resets
 * caches, the parallel-load set and every factory.
 */
package com.game.opsdk.ad.dispatcher

import android.app.Activity
import android.view.ViewGroup

import com.game.opsdk.ad.base.BaseBannerAd
import com.game.opsdk.ad.base.BaseInterstitialAd
import com.game.opsdk.ad.base.BaseRewardAd
import com.game.opsdk.ad.cache.AdCacheManager
import com.game.opsdk.ad.core.AdType
import com.game.opsdk.ad.model.AdNetWorkSourceType
import com.game.opsdk.ad.model.AdZoneIdInfo
import com.game.opsdk.ad.model.OPAdData
import com.game.opsdk.ad.provider.AdProviderFactory
import com.game.opsdk.ad.provider.max.MaxAdProvider
import com.game.opsdk.ad.provider.max.MaxAdSDK
import com.game.opsdk.ad.proxy.BannerProxyListener
import com.game.opsdk.ad.proxy.BaseProxyListener
import com.game.opsdk.ad.proxy.InterstitialProxyListener
import com.game.opsdk.ad.proxy.RewardVideoProxyListener
import com.game.opsdk.ad.waterfall.EcpmCache
import com.game.opsdk.ad.waterfall.SamplingAlgorithm
import com.game.opsdk.ad.waterfall.WaterfallFailureTracker
import com.game.opsdk.utils.log.OpLogUtil

import java.util.concurrent.ConcurrentHashMap

import kotlin.jvm.internal.Ref

import blocker.MaxWaterfallBlocker

/**
 * 广告请求调度器
 * 负责选择聚合后台广告位，统一入口后分发至具体平台
 */
internal object AdRequestDispatcher {

    private const val TAG = "OPAdLog"
    /**
     * Waterfall steps log under their own tag, apart from mediation steps, but tryNextNonBidder
     * and the sequential finish callback log under TAG instead.
     */
    private const val TAG_MAX_WATERFALL = "OPAdMAXWat"
    private const val TAG_MEDIATION = "OPAdMediation"

    /**
     * 已进入并行首次加载的 adUnitId 集合，用于防止重复并行加载
     */
    private val parallelLoadingAdUnitIds = ConcurrentHashMap.newKeySet<String>()

    /**
     * 检查 MaxAdProvider 是否已初始化
     * @return true 表示已就绪，false 表示未就绪（调用方应直接 return）
     */
    private fun checkMaxReady(data: OPAdData): Boolean {
        // The provider is looked up by the key "max" and must be a MaxAdProvider; a missing
        // provider or another type fails the safe cast and counts as not ready, same as an
        // uninitialized one.
        val provider = AdProviderFactory.getProvider("max", null) as? MaxAdProvider
        // Slot blocking runs on every successful ready check, so each reward, interstitial and
        // banner load reapplies the current maxUsrLevelCtrl setting before its sources are built.
        if (provider?.isInitialized() == true) {
            // 就绪时处理广告位屏蔽
            blockWaterfallAdSlots(data)
            return true
        }
        // Every caller treats false as a hard stop and reports error code -1 to its listener, so a
        // load issued before the provider is initialized is dropped, not queued.
        OpLogUtil.w(TAG, "MaxAdProvider 尚未初始化（canLoadAd 尚未到达），跳过加载: ${data.adUnitId}")
        return false
    }

    // ========== 广告位屏蔽逻辑 ==========
    private fun blockWaterfallAdSlots(data: OPAdData) {
        // Any exception from the blocker or the SDK is logged and swallowed, so slot blocking
        // cannot abort the load that triggered it and checkMaxReady still returns true.
        try {
            // The switch counts as on only for the exact value 1; any other value takes the
            // clearing branch below.
            val isEnabled = data.adUnitConfigs.maxUsrLevelCtrl == 1

            if (isEnabled) {
                OpLogUtil.d(TAG, "智能瀑布流开关已开启，检查是否需要屏蔽广告位")

                val blockType = data.adType

                // Matching ignores case, so values such as "Reward" or "INTERSTITIAL" qualify too;
                // a banner request with the switch on leaves at the type check without touching
                // the blocker.
                val isInterstitial = blockType.equals("interstitial", ignoreCase = true)
                val isRewardVideo = blockType.equals("reward", ignoreCase = true)

                // 判断广告类型
                if (!isInterstitial && !isRewardVideo) {
                    OpLogUtil.d(TAG, "当前广告类型 $blockType 不是插屏或激励视频，无需屏蔽")
                    return
                }

                // 检查是否已经屏蔽过所有该广告类型的广告位
                if (MaxWaterfallBlocker.isAllBlocked(blockType)) {
                    // When the blocker reports the type as fully handled, later requests of that
                    // type skip both the slot lookup and the blockSlots call.
                    OpLogUtil.d(TAG, "已屏蔽智能瀑布流下的所有广告位")
                    return
                }

                // 从 adWaterfallList 中提取包含该广告类型的所有广告位ID
                val adTypeAdSlotIds = MaxWaterfallBlocker.findAdSlots(data, blockType)

                // findAdSlots is given the whole OPAdData, so the lookup covers this unit's
                // configuration; an empty result ends here without calling blockSlots.
                if (adTypeAdSlotIds.isEmpty()) {
                    OpLogUtil.w(TAG, "未找到 $blockType 类型的广告位，无法屏蔽")
                    return
                }

                // 执行屏蔽，返回是否有新增屏蔽
                val newlyBlocked = MaxWaterfallBlocker.blockSlots(adTypeAdSlotIds, blockType)

                // The two outcomes of blockSlots differ only in the log line; nothing else here
                // depends on the flag.
                if (newlyBlocked) {
                    OpLogUtil.d(TAG, "已屏蔽 $blockType 类型的广告位（新增）: $adTypeAdSlotIds")
                } else {
                    OpLogUtil.d(TAG, "$blockType 类型的广告位已全部设置过或已处理过，无需重复设置: $adTypeAdSlotIds")
                }
            } else {
                // 智能瀑布流未开启，清除屏蔽设置（仅执行一次）
                OpLogUtil.d(TAG, "智能瀑布流开关未开启，无需屏蔽广告位")
                // Unlike the enabled branch, this path applies to every ad type, banner included.
                // The flag is set only after setExtraParameter returns, so an exception from the
                // SDK leaves it false and the next ready check tries again.
                if (MaxWaterfallBlocker.extraParameterCleared) return
                MaxAdSDK.setExtraParameter("")
                MaxWaterfallBlocker.extraParameterCleared = true
            }

        } catch (e: Exception) {
            OpLogUtil.e(TAG, "处理 B2B 广告位屏蔽失败", e)
        }
    }

    /**
     * 广告源信息
     */
    data class AdSourceInfo(
        val platform: String,           // 平台标识
        val networkType: String,         // 网络类型
        val adNativeData: List<AdZoneIdInfo> // 广告位信息列表
    )

    /**
     * 构建广告源信息列表
     * 从 OPAdData 中提取所有广告源信息
     */
    private fun buildAdSourceInfos(data: OPAdData): ArrayList<AdSourceInfo> {
        /**
         * Each waterfall entry contributes at most one source: entries with no max block or an
         * empty basicParamList are skipped, and order follows adWaterfallList. Example: three
         * entries where the second has no max data give two sources, from the first and third.
         */
        val list = arrayListOf<AdSourceInfo>()
        data.adWaterfallList.forEach { waterfall ->
            val maxData = waterfall.max
            if (maxData != null && maxData.basicParamList.isNotEmpty()) {
                val networkType = maxData.networkType
                val basicParamList = maxData.basicParamList
                // Platform is fixed to "max", so factory lookups in loadFromPlatform and
                // loadBannerMediation use whatever factories are registered under that key.
                list.add(
                    AdSourceInfo(
                        platform = "max",
                        networkType = networkType,
                        adNativeData = basicParamList
                    )
                )
            }
        }
        return list
    }

    /**
     * 加载激励广告（基于后台配置的广告源）
     * @param activity 当前Activity
     * @param adData 广告数据
     * @param proxyListener 回调
     */
    fun loadRewardVideo(
        activity: Activity,
        adData: OPAdData,
        proxyListener: RewardVideoProxyListener
    ): Boolean {
        // A false return means the request was rejected before any ad object started loading; true
        // means a cached ad was reported or a load or walk was started, with results arriving
        // later through the listener.
        OpLogUtil.d(TAG, "开始激励视频加载: 聚合后台广告位：positionId=${adData.adUnitId}")

        if (!checkMaxReady(adData)) {
            OpLogUtil.e(TAG, "MaxAdProvider 初始化失败，无法加载广告")
            proxyListener.onAdError(-1, "MaxAdProvider initialization failed")
            return false
        }

        // 1. 转换广告源信息
        val sourceInfos = buildAdSourceInfos(adData)

        // 校验广告配置
        if (sourceInfos.isEmpty()) {
            // An empty list means no waterfall entry had max data with parameters; this is checked
            // before the mode switch, so neither mode runs with nothing to try.
            OpLogUtil.e(TAG, "没有配置广告源: ${adData.adUnitId}")
            proxyListener.onAdError(-1, "No ad sources available")
            return false
        }

        // 获取智能瀑布流配置
        val isMaxUsrLevelCtrl = adData.adUnitConfigs.maxUsrLevelCtrl == 1

        OpLogUtil.d(TAG, "开始激励视频加载: 聚合后台广告位：positionId=${adData.adUnitId}, 智能瀑布流: $isMaxUsrLevelCtrl")

        // 3. 根据配置选择加载方式
        return if (isMaxUsrLevelCtrl) {
            // Waterfall mode still ends in mediation: loadWaterfall calls loadMediation on every
            // path, either at once, beside the walk, or after the walk finishes.
            loadWaterfall(activity, adData, sourceInfos, proxyListener, AdType.REWARDED)
        } else {
            loadMediation(activity, adData, sourceInfos, proxyListener, AdType.REWARDED)
        }
    }

    /** 激励广告工厂 */
    private val rewardAdFactories = LinkedHashMap<String, (OPAdData) -> BaseRewardAd>()

    /** 插屏广告工厂 */
    private val interstitialAdFactories = LinkedHashMap<String, (OPAdData) -> BaseInterstitialAd>()

    /** Banner 广告工厂 */
    private val bannerAdFactories = LinkedHashMap<String, (OPAdData) -> BaseBannerAd>()

    /**
     * 注册激励广告工厂
     */
    fun registerRewardAdFactory(platform: String, factory: (OPAdData) -> BaseRewardAd) {
        // A second registration for the same platform replaces the earlier factory. destroy()
        // drops all of them, so later loads report "Platform not supported" until factories are
        // registered again.
        rewardAdFactories[platform] = factory
        OpLogUtil.d(TAG, "激励视频广告工厂已注册: $platform")
    }

    /**
     * 注册插屏广告工厂
     */
    fun registerInterstitialAdFactory(platform: String, factory: (OPAdData) -> BaseInterstitialAd) {
        // Same replace-on-duplicate rule as the reward registry; looked up by
        // AdSourceInfo.platform in loadFromPlatform.
        interstitialAdFactories[platform] = factory
        OpLogUtil.d(TAG, "插屏广告工厂已注册: $platform")
    }

    /**
     * 注册 Banner 广告工厂
     */
    fun registerBannerAdFactory(platform: String, factory: (OPAdData) -> BaseBannerAd) {
        // Looked up only in loadBannerMediation, by the platform of the first MEDIATION source.
        bannerAdFactories[platform] = factory
        OpLogUtil.d(TAG, "横幅广告工厂已注册: $platform")
    }

    /** Banner 广告实例缓存 */
    private val bannerAdCache = java.util.concurrent.ConcurrentHashMap<String, BaseBannerAd>()

    /**
     * 加载插屏广告（基于后台配置的广告源）
     * @param activity 当前Activity
     * @param adData 广告数据
     * @param proxyListener 回调
     */
    fun loadInterstitial(
        activity: Activity,
        adData: OPAdData,
        proxyListener: InterstitialProxyListener
    ): Boolean {
        // Same checks and mode choice as loadRewardVideo; AdType.INTERSTITIAL selects the
        // interstitial factories and listener wrappers downstream.
        OpLogUtil.d(TAG, "正在加载插屏广告: positionId=${adData.adUnitId}")

        if (!checkMaxReady(adData)) {
            OpLogUtil.e(TAG, "MaxAdProvider 初始化失败，无法加载广告")
            proxyListener.onAdError(-1, "MaxAdProvider initialization failed")
            return false
        }

        // 1. 转换广告源信息
        val sourceInfos = buildAdSourceInfos(adData)

        // 2. 校验广告源
        if (sourceInfos.isEmpty()) {
            OpLogUtil.e(TAG, "未找到广告源: ${adData.adUnitId}")
            proxyListener.onAdError(-1, "No ad sources available")
            return false
        }

        // 获取智能瀑布流配置
        val isMaxUsrLevelCtrl = adData.adUnitConfigs.maxUsrLevelCtrl == 1

        // 3. 根据配置选择加载方式
        return if (isMaxUsrLevelCtrl) {
            loadWaterfall(activity, adData, sourceInfos, proxyListener, AdType.INTERSTITIAL)
        } else {
            loadMediation(activity, adData, sourceInfos, proxyListener, AdType.INTERSTITIAL)
        }
    }

    /**
     * 加载 Banner 广告（基于后台配置的广告源）
     * @param activity 当前Activity
     * @param adData 广告数据
     * @param container 容器
     * @param proxyListener 回调
     */
    fun loadBanner(
        activity: Activity,
        adData: OPAdData,
        container: ViewGroup,
        proxyListener: BannerProxyListener
    ): Boolean {
        // Banners never enter the waterfall: after the ready and source checks, maxUsrLevelCtrl is
        // not consulted and only the first MEDIATION source is loaded.
        OpLogUtil.d(TAG, "正在加载横幅广告: positionId=${adData.adUnitId}")

        if (!checkMaxReady(adData)) {
            OpLogUtil.e(TAG, "MaxAdProvider 初始化失败，无法加载广告")
            proxyListener.onAdError(-1, "MaxAdProvider initialization failed")
            return false
        }

        // 1. 转换广告源信息
        val sourceInfos = buildAdSourceInfos(adData)

        // 2. 校验广告源
        if (sourceInfos.isEmpty()) {
            OpLogUtil.e(TAG, "未找到广告源: ${adData.adUnitId}")
            proxyListener.onAdError(-1, "No ad sources available")
            return false
        }

        // 3. 加载广告
        return loadBannerMediation(activity, adData, sourceInfos, container, proxyListener)
    }

    /**
     * 销毁指定的 Banner 广告
     */
    fun destroyBanner(adUnitId: String) {
        // The entry leaves the map before the ad is unregistered and destroyed, so a second call
        // for the same id finds nothing and only logs. loadBannerMediation also calls this to
        // evict or replace instances.
        val ad = bannerAdCache.remove(adUnitId)
        if (ad != null) {
            OpLogUtil.d(TAG, "销毁横幅广告: $adUnitId")
            AdCacheManager.removeCacheByAd(ad)
            ad.destroy()
        } else {
            OpLogUtil.d(TAG, "未找到横幅广告实例: $adUnitId")
        }
    }

    /**
     * 销毁所有广告实例
     * 清理所有缓存的广告资源
     */
    fun destroy() {
        // 清理所有广告缓存
        AdCacheManager.clearAllCache()
        // 清理自动请求任务
        AdAutoRequestScheduler.clearAllTasks()
        // 清理并行加载标记
        parallelLoadingAdUnitIds.clear()
        // 销毁缓存的 Banner 广告
        bannerAdCache.values.forEach { it.destroy() }
        // The map is emptied only after every cached banner has been destroyed. Clearing
        // parallelLoadingAdUnitIds above lets the next 6666-strategy request for a unit run the
        // parallel first load again.
        bannerAdCache.clear()
        // 清理广告工厂
        rewardAdFactories.clear()
        // With the factory maps empty, loadFromPlatform and loadBannerMediation fail with
        // "Platform not supported" until register*AdFactory is called again.
        interstitialAdFactories.clear()
        bannerAdFactories.clear()
    }

    /**
     * 加载广告 - Mediation方式
     */
    private fun loadMediation(
        activity: Activity,
        data: OPAdData,
        sourceInfos: List<AdSourceInfo>,
        proxyListener: BaseProxyListener,
        adType: AdType
    ): Boolean {
        // Only the first MEDIATION source and its first zone are used; further mediation sources
        // or zones are ignored, and a missing zone list falls back to an empty id for both the
        // cache check and the load.
        OpLogUtil.d(TAG_MEDIATION, "正在使用 MEDIATION 加载: positionId=${data.adUnitId}")

        // 筛选出 MEDIATION 类型的广告源
        val mediationSources = sourceInfos.filter { info ->
            info.networkType == AdNetWorkSourceType.MEDIATION.value
        }

        // This exit returns false with only a log line; in the sequential waterfall callback the
        // return value of loadMediation is not used.
        if (mediationSources.isEmpty()) {
            OpLogUtil.e(TAG_MEDIATION, "未找到 MEDIATION 广告源")
            return false
        }

        // 获取第一个 MEDIATION 广告源
        val mediationSource = mediationSources.first()

        // 获取广告位ID（从 AdNativeData 中获取）
        val adNativeData = mediationSource.adNativeData.firstOrNull()
        val adZoneId = adNativeData?.zoneId ?: ""

        OpLogUtil.d(TAG_MEDIATION, "使用 MEDIATION 广告源: $mediationSource")

        // 检查是否有缓存的 MEDIATION 类型广告
        if (AdCacheManager.hasMediationCachedAdZoneId(adZoneId, adType)) {
            // A cache hit calls onAdLoad synchronously and issues no new request, so the listener
            // fires before this method returns true.
            OpLogUtil.d(TAG_MEDIATION, "找到缓存的 MEDIATION 广告，使用缓存广告: 停止请求 adType=${adType}")
            // 缓存就绪，直接触发 onAdLoad
            proxyListener.onAdLoad()
            return true
        }

        // 未找到缓存，开始加载
        OpLogUtil.d(TAG_MEDIATION, "没有缓存的 MEDIATION 广告，开始加载: adType=${adType}")
        // The caller's listener goes to loadFromPlatform unwrapped, so its cache proxy is built
        // with wrappedListener set to null.
        return loadFromPlatform(activity, data, mediationSource, proxyListener, adType)
    }

    /**
     * 加载广告 - 智能瀑布流方式
     * 采样 non-bidder 广告单元并依次尝试（先查缓存，再加载），
     * 完成后在回调中继续加载 MEDIATION。
     */
    private fun loadWaterfall(
        activity: Activity,
        data: OPAdData,
        sourceInfos: ArrayList<AdSourceInfo>,
        proxyListener: BaseProxyListener,
        adType: AdType
    ): Boolean {
        // Returns true once the walk or its mediation fallback is under way; each early exit
        // delegates to loadMediation and returns its result.
        OpLogUtil.d(TAG_MAX_WATERFALL, "智能瀑布流加载: positionId=${data.adUnitId}")

        // 获取该广告位的基础eCPM
        val baseEcpm = EcpmCache.getOrDefault(data.adUnitId, 0.0)

        // 如果eCPM不大于0，跳过瀑布流处理，直接使用mediation
        if (baseEcpm <= 0.0) {
            // A unit absent from EcpmCache reads as the 0.0 default and goes straight to
            // mediation; this exit records nothing in WaterfallFailureTracker.
            OpLogUtil.d(TAG_MAX_WATERFALL, "eCPM小于0 (baseEcpm=$baseEcpm)，跳过瀑布流直接使用mediation ")
            return loadMediation(activity, data, sourceInfos, proxyListener, adType)
        }

        // 筛选出 non-bidder 广告源
        val nonBidderSources = sourceInfos.filter { info ->
            info.networkType == AdNetWorkSourceType.NON_BIDDER.value
        }

        // Only the first NON_BIDDER source is sampled; its basicParamList is the candidate pool
        // passed to SamplingAlgorithm together with the unit's last failed prices.
        if (nonBidderSources.isEmpty()) {
            OpLogUtil.d(TAG_MAX_WATERFALL, "没有 non-bidder 广告源，直接使用 mediation")
            return loadMediation(activity, data, sourceInfos, proxyListener, adType)
        }

        // 从第一个 non-bidder 广告源中提取广告位信息
        val nonBidderSource = nonBidderSources.first()
        val nonBidderAdUnits = nonBidderSource.adNativeData
        if (nonBidderAdUnits.isEmpty()) {
            OpLogUtil.w(TAG_MAX_WATERFALL, "没有 non-bidder 广告位信息，直接使用 mediation")
            return loadMediation(activity, data, sourceInfos, proxyListener, adType)
        }

        OpLogUtil.d(TAG_MAX_WATERFALL, "从 non-bidder 广告源中提取广告位信息: $nonBidderAdUnits")

        // 获取上次失败的价格列表（如果该广告位上次加载失败过）
        val lastFailedPrices = WaterfallFailureTracker.getLastFailedPrices(data.adUnitId)

        // 使用采样算法计算要加载的广告单元（传入 eCPM 进行排除计算）
        val sampledUnits = SamplingAlgorithm.sampleAdUnits(nonBidderAdUnits, baseEcpm, lastFailedPrices)

        // 判断是否使用并行首次加载策略
        // 前提：maxWtfStrategy == 6666，且该 adUnitId 尚未进入并行加载
        val maxWtfStrategy = data.adUnitConfigs.maxWtfStrategy
        // add on a newKeySet returns true only when the id was absent, so with strategy 6666 the
        // first request for a unit takes the parallel branch and later ones take the sequential
        // branch until destroy() clears the set. Example: two requests for unitA give true, then
        // false; a request for unitB then gives true.
        val useParallelFirstLoad = if (maxWtfStrategy == 6666) {
            parallelLoadingAdUnitIds.add(data.adUnitId)
        } else {
            false
        }

        OpLogUtil.d(
            TAG_MAX_WATERFALL,
            "${if (useParallelFirstLoad) "[PARALLEL_6666] " else ""}采样了 ${sampledUnits.size} 个广告单元: 基础eCPM=${baseEcpm}, 上次失败价格=${lastFailedPrices}, 采样结果=${sampledUnits}, parallelFirstLoad=$useParallelFirstLoad"
        )

        // 构建 sampledSources 列表
        val sampledSources = mutableListOf<AdSourceInfo>()
        // Sampled ids are matched back to candidates by zoneId, and each becomes a single-zone
        // source in sample order; ids with no match are dropped. Example: candidates a, b, c and
        // sample [c, a] give sources c then a.
        sampledUnits.forEach { unitId ->
            val matchedUnit = nonBidderAdUnits.find { it.zoneId == unitId }
            if (matchedUnit != null) {
                val sampledSource = AdSourceInfo(
                    platform = nonBidderSource.platform,
                    networkType = nonBidderSource.networkType,
                    adNativeData = listOf(matchedUnit)
                )
                sampledSources.add(sampledSource)
            }
        }

        // 并行首次加载分支（6666 策略，仅首次请求）
        if (useParallelFirstLoad) {
            // The parallel branch is chosen before the empty-sample check, so a first 6666 request
            // with nothing sampled still goes through loadWaterfallInParallel, which records the
            // failure there.
            return loadWaterfallInParallel(activity, data, sourceInfos, sampledSources, proxyListener, adType)
        }

        // 常规瀑布流分支
        // 如果没有采样出任何广告单元，则直接使用 mediation
        if (sampledUnits.isEmpty()) {
            // This exit records a failure with a count of 0 and no prices, then loads mediation.
            OpLogUtil.d(TAG_MAX_WATERFALL, "采样的广告单元数 <= 1，跳过瀑布流直接使用mediation")
            // 记录本次失败
            WaterfallFailureTracker.recordFailure(data.adUnitId, sampledUnits.size, emptyList())
            return loadMediation(activity, data, sourceInfos, proxyListener, adType)
        }

        OpLogUtil.d(TAG_MAX_WATERFALL, "尝试加载 ${sampledSources.size} 个 non-bidder 广告源 (从 ${nonBidderAdUnits.size} 个候选广告单元中采样得到)")

        // 依次尝试采样得到的 non-bidder 源
        val tried = Ref.BooleanRef()
        // Both refs start at false and 0 and are shared by every recursive tryNextNonBidder call
        // and listener callback of this request: tried stops further steps once a result is
        // reached, and currentIndex points at the source being attempted.
        val currentIndex = Ref.IntRef()

        // 回调：当 non-bidder 任务完成（缓存命中或尝试加载）时调用
        val onWaterfallFinished: (Boolean) -> Unit = { success: Boolean ->
            if (success) {
                // 任一 non-bidder 加载/命中成功则认为瀑布流完成（不再继续后续 non-bidder）
                OpLogUtil.d(TAG, "Non-bidder加载成功 (${sampledSources.size} 个广告单元中的一个), 继续加载mediation")
                // Success is recorded whether it came from a cache hit or a finished load; the
                // flow then reaches loadMediation, like the failure branch.
                WaterfallFailureTracker.recordSuccess(data.adUnitId)
            } else {
                // 全部 non-bidder 均失败
                // 收集本次每个尝试单元的失败价格
                val actualFailedPrices = sampledSources.mapNotNull { source ->
                    source.adNativeData.firstOrNull()?.floorPrice?.toDouble()
                }
                // Reaching this branch means currentIndex ran past the list, so every sampled
                // source was attempted and each one's floorPrice, where present, is recorded.
                // Example: sources with floor prices 5 and 3 record [5.0, 3.0] with a count of 2.
                OpLogUtil.d(TAG, "Non-bidder加载失败 (${sampledSources.size} 个广告单元), 失败价格=${actualFailedPrices}, 回退到mediation")
                WaterfallFailureTracker.recordFailure(data.adUnitId, sampledSources.size, actualFailedPrices)
            }
            OpLogUtil.d(TAG, "智能瀑布流完成，继续加载 MEDIATION 广告")
            // 继续加载 mediation（回退）
            loadMediation(activity, data, sourceInfos, proxyListener, adType)
        }

        // sampledSources can be empty while sampledUnits is not, when no sampled id matched a
        // candidate; that case is handled as a failed walk with a count of 0.
        if (sampledSources.isEmpty()) {
            // 没有可用的采样候选，直接视为失败并继续 mediation
            onWaterfallFinished(false)
        } else {
            // The walk advances through listener callbacks, so onWaterfallFinished and the
            // mediation load may run after this method has already returned true.
            tryNextNonBidder(tried, currentIndex, sampledSources, onWaterfallFinished, adType, proxyListener, activity, data)
        }

        return true
    }

    /**
     * 首次加载时并行启动瀑布流和mediation（6666 策略专用）
     *
     * 与 loadWaterfall 的区别：
     * 1. 先启动 mediation 加载（不等待瀑布流完成）
     * 2. 瀑布流结果仅更新 failure tracker/success 记录
     */
    private fun loadWaterfallInParallel(
        activity: Activity,
        data: OPAdData,
        sourceInfos: ArrayList<AdSourceInfo>,
        sampledSources: List<AdSourceInfo>,
        proxyListener: BaseProxyListener,
        adType: AdType
    ): Boolean {
        // Mediation is requested first, without waiting for the waterfall; the finish callback
        // here only updates WaterfallFailureTracker and starts no further load.
        OpLogUtil.d(TAG_MAX_WATERFALL, "[PARALLEL_6666] 首次加载: 智能瀑布流与mediation并行, positionId=${data.adUnitId}, waterfallCount=${sampledSources.size}")

        // 并行启动 mediation（不等待瀑布流结果）
        loadMediation(activity, data, sourceInfos, proxyListener, adType)

        // With nothing sampled, a failure with count 0 is recorded and only the mediation request
        // already issued remains.
        if (sampledSources.isEmpty()) {
            OpLogUtil.d(TAG_MAX_WATERFALL, "[PARALLEL_6666] 首次加载: 无可用瀑布流广告位，仅请求mediation")
            WaterfallFailureTracker.recordFailure(data.adUnitId, 0, emptyList())
            return true
        }

        // 后台尝试瀑布流（仅记录结果，不影响 mediation）
        val tried = Ref.BooleanRef()
        val currentIndex = Ref.IntRef()

        // 回调：瀑布流完成时只更新 tracker，不触发任何广告加载
        val onWaterfallFinished = { success: Boolean ->
            onParallelFirstLoadFinished(data, sampledSources, success)
        }

        // The listener given to loadMediation is also passed to the walk, so a non-bidder cache
        // hit calls its onAdLoad as well.
        tryNextNonBidder(tried, currentIndex, sampledSources, onWaterfallFinished, adType, proxyListener, activity, data)

        return true
    }

    /**
     * 首次并行加载（6666）时瀑布流完成的回调，仅更新 failure tracker / success 记录
     * 不触发任何广告加载，mediation 已在并行启动阶段提交
     */
    private fun onParallelFirstLoadFinished(
        data: OPAdData,
        sampledSources: List<AdSourceInfo>,
        success: Boolean
    ) {
        // Same tracker updates as the sequential finish callback in loadWaterfall, minus its
        // loadMediation call, since mediation was already requested.
        if (success) {
            OpLogUtil.d(TAG_MAX_WATERFALL, "[PARALLEL_6666] 首次加载: 瀑布流加载成功")
            WaterfallFailureTracker.recordSuccess(data.adUnitId)
        } else {
            val actualFailedPrices = sampledSources.mapNotNull { source ->
                source.adNativeData.firstOrNull()?.floorPrice?.toDouble()
            }
            OpLogUtil.d(TAG_MAX_WATERFALL, "[PARALLEL_6666] 首次加载: 瀑布流加载失败, 失败价格=${actualFailedPrices}")
            WaterfallFailureTracker.recordFailure(data.adUnitId, sampledSources.size, actualFailedPrices)
        }
    }

    /**
     * 依次尝试 non-bidder 广告源：先查询缓存，再加载
     */
    private fun tryNextNonBidder(
        tried: Ref.BooleanRef,
        currentIndex: Ref.IntRef,
        list: List<AdSourceInfo>,
        onTaskFinished: ((Boolean) -> Unit)?,
        adType: AdType,
        proxyListener: BaseProxyListener,
        activity: Activity,
        data: OPAdData
    ) {
        // Each path that calls onTaskFinished sets tried first, and this check stops every later
        // step or callback, so onTaskFinished runs once per walk.
        if (tried.element) return

        // Running past the end, with an empty list or after every source failed, ends the walk
        // with false. Example: with two sources, two failures move currentIndex to 2 and this
        // branch fires.
        if (currentIndex.element >= list.size) {
            tried.element = true
            onTaskFinished?.invoke(false)
            return
        }

        val source = list[currentIndex.element]

        // 获取广告位ID
        val adNativeData = source.adNativeData.firstOrNull()
        // Each sampled source holds one zone, built in loadWaterfall; an empty list falls back to
        // an empty id.
        val adZoneId = adNativeData?.zoneId ?: ""

        // 优先检查缓存，返回 true 表示有缓存
        val hasCache = AdCacheManager.hasNonBidderCachedAdZoneId(adZoneId, adType)

        // A cache hit ends the walk without loading, and the listener's onAdLoad is called here
        // because no load is issued for this source.
        if (hasCache) {
            // 找到缓存，直接使用，任务完成 success=true
            OpLogUtil.d(TAG, "找到缓存广告，直接使用: zoneId=${adZoneId}, platform=${source.platform}")
            tried.element = true
            // 触发缓存广告的 onAdLoad 回调，确保外部逻辑能按常规流程执行展示等后续操作
            when (adType) {
                // The cast follows the ad type; a listener of another type makes the safe cast
                // null, so no onAdLoad is sent, yet the walk still finishes with true.
                AdType.REWARDED -> {
                    val rv = proxyListener as? RewardVideoProxyListener
                    rv?.onAdLoad()
                }
                AdType.INTERSTITIAL -> {
                    val inter = proxyListener as? InterstitialProxyListener
                    inter?.onAdLoad()
                }
                AdType.BANNER -> {
                    val banner = proxyListener as? BannerProxyListener
                    banner?.onAdLoad()
                }
                else -> {
                }
            }
            // In the sequential flow this callback still goes on to request mediation; in the
            // parallel flow it only records success.
            onTaskFinished?.invoke(true)
            return
        }

        // 未找到缓存，开始加载
        OpLogUtil.d(TAG, "未找到缓存，开始加载: zoneId=${adZoneId}, platform=${source.platform}")

        // 创建一个辅助方法来处理缓存结果
        val handleCacheResult = { success: Boolean ->
            // 通过引用访问外部变量
            if (!tried.element) {
                // Success from the wrapped listener ends the walk; failure advances currentIndex
                // and recurses, so sources run strictly one after another, each starting only
                // after the previous one reported.
                if (success) {
                    // 缓存成功，任务 success=true
                    tried.element = true
                    onTaskFinished?.invoke(true)
                } else {
                    // 当前广告加载失败，索引加 1，尝试下一个
                    currentIndex.element++
                    tryNextNonBidder(tried, currentIndex, list, onTaskFinished, adType, proxyListener, activity, data)
                }
            }
        }

        // 包装回调以处理缓存结果
        val wrappedListener: BaseProxyListener = when (adType) {
            // Only reward and interstitial listeners are wrapped with handleCacheResult; any other
            // combination passes the listener through, loadFromPlatform then returns false at
            // once, and the walk advances through loadSuccess below.
            AdType.REWARDED -> {
                val rewardListener = proxyListener as? RewardVideoProxyListener
                if (rewardListener != null) {
                    // 包装原始监听器，在回调中检查结果
                    WrappedRewardVideoProxyListener(
                        original = rewardListener,
                        onResult = handleCacheResult
                    )
                } else {
                    proxyListener
                }
            }
            AdType.INTERSTITIAL -> {
                val interstitialListener = proxyListener as? InterstitialProxyListener
                if (interstitialListener != null) {
                    // 包装原始监听器，在回调中检查结果
                    WrappedInterstitialProxyListener(
                        original = interstitialListener,
                        onResult = handleCacheResult
                    )
                } else {
                    proxyListener
                }
            }
            else -> proxyListener
        }

        // A false return moves to the next source right away; each synchronous failure adds one
        // recursion level, and the index check at the top ends the chain.
        val loadSuccess = loadFromPlatform(activity, data, source, wrappedListener, adType)
        OpLogUtil.d(TAG, "是否缓存广告成功: ${source.platform}")
        if (!loadSuccess) {
            // 启动加载失败（不会走到成功回调），直接回退继续下一个
            currentIndex.element++
            tryNextNonBidder(tried, currentIndex, list, onTaskFinished, adType, proxyListener, activity, data)
        }
    }

    /**
     * 聚合后台广告位
     * 使用 MAX SDK 加载
     */
    private fun loadFromPlatform(
        activity: Activity,
        data: OPAdData,
        source: AdSourceInfo,
        proxyListener: com.game.opsdk.ad.proxy.BaseProxyListener,
        adType: AdType
    ): Boolean {
        // Each call builds a fresh ad object from the platform's factory, initializes it from the
        // OPAdData, wraps the listener in a cacheable proxy and starts the load. Only REWARDED and
        // INTERSTITIAL are handled; any other type returns false without a listener call.
        return when (adType) {
            AdType.REWARDED -> {
                val factory = rewardAdFactories[source.platform]
                if (factory == null) {
                    OpLogUtil.e(TAG, "激励视频广告工厂未找到: ${source.platform}")
                    proxyListener.onAdError(-1, "Platform not supported: ${source.platform}")
                    return false
                }

                // The ad object is built and initialized before the listener type and network type
                // are checked below.
                val rewardAd = factory(data)

                // 初始化广告数据
                rewardAd.initFromAdData(data)
                // 直接使用传入的代理对象（外部可能已将其包装）
                val proxy = proxyListener

                // 同步决策：根据代理类型创建对应的缓存代理
                var cacheProxy: CacheableRewardVideoProxyListener? = null

                // A wrapper from tryNextNonBidder is unwrapped: the cache proxy gets the caller's
                // original listener and keeps the wrapper as wrappedListener, while a plain
                // listener from loadMediation goes in as original with wrappedListener null.
                if (proxy is WrappedRewardVideoProxyListener) {
                    val orig = proxy.original
                    cacheProxy = CacheableRewardVideoProxyListener(
                        original = orig,
                        ad = rewardAd,
                        opAdData = data,
                        networkType = AdNetWorkSourceType.findByValue(source.networkType)
                            ?: run {
                                // The run block returns from loadFromPlatform itself, so an
                                // unknown networkType stops before the load, with onAdError sent
                                // to the listener as passed in, which may be the wrapper.
                                OpLogUtil.e(TAG, "无效的网络类型: ${source.networkType}")
                                proxyListener.onAdError(-1, "Invalid network type: ${source.networkType}")
                                return false
                            },
                        wrappedListener = proxy
                    )
                    // In both branches setAdData goes to the original listener, not to the
                    // wrapper.
                    orig.setAdData(data)
                } else if (proxy is RewardVideoProxyListener) {
                    cacheProxy = CacheableRewardVideoProxyListener(
                        original = proxy,
                        ad = rewardAd,
                        opAdData = data,
                        networkType = AdNetWorkSourceType.findByValue(source.networkType)
                            ?: run {
                                OpLogUtil.e(TAG, "无效的网络类型: ${source.networkType}")
                                proxyListener.onAdError(-1, "Invalid network type: ${source.networkType}")
                                return false
                            },
                        wrappedListener = null
                    )
                    proxy.setAdData(data)
                } else {
                    OpLogUtil.e(TAG, "激励视频广告的代理监听器类型无效: ${proxy.javaClass.name}")
                    proxyListener.onAdError(-1, "Invalid listener type")
                    return false
                }

                val adNativeZoneId = source.adNativeData.firstOrNull()?.zoneId ?: ""
                // The load receives the cache proxy, not the listener passed in, so every platform
                // result passes through CacheableRewardVideoProxyListener first.
                rewardAd.loadRewardVideo(activity, adNativeZoneId, cacheProxy)
                true
            }

            AdType.INTERSTITIAL -> {
                val factory = interstitialAdFactories[source.platform]
                if (factory == null) {
                    OpLogUtil.e(TAG, "插屏广告工厂未找到: ${source.platform}")
                    proxyListener.onAdError(-1, "Platform not supported: ${source.platform}")
                    return false
                }

                val interstitialAd = factory(data)

                interstitialAd.initFromAdData(data)

                // 直接使用传入的代理对象（外部可能已将其包装）
                val proxy = proxyListener

                var cacheProxy: CacheableInterstitialProxyListener? = null

                // Same unwrapping rule as the reward branch, with the interstitial proxy types.
                if (proxy is WrappedInterstitialProxyListener) {
                    // 拿到原始监听器用于缓存代理初始化
                    val orig = proxy.original
                    cacheProxy = CacheableInterstitialProxyListener(
                        original = orig,
                        ad = interstitialAd,
                        opAdData = data,
                        networkType = AdNetWorkSourceType.findByValue(source.networkType)
                            ?: run {
                                OpLogUtil.e(TAG, "无效的网络类型: ${source.networkType}")
                                proxyListener.onAdError(-1, "Invalid network type: ${source.networkType}")
                                return false
                            },
                        wrappedListener = proxy
                    )
                    // 向原始监听器写入 AdData
                    orig.setAdData(data)

                } else if (proxy is InterstitialProxyListener) {
                    cacheProxy = CacheableInterstitialProxyListener(
                        original = proxy,
                        ad = interstitialAd,
                        opAdData = data,
                        networkType = AdNetWorkSourceType.findByValue(source.networkType)
                            ?: run {
                                OpLogUtil.e(TAG, "无效的网络类型: ${source.networkType}")
                                proxyListener.onAdError(-1, "Invalid network type: ${source.networkType}")
                                return false
                            },
                        wrappedListener = null
                    )
                    proxy.setAdData(data)
                } else {
                    OpLogUtil.e(TAG, "Invalid proxy listener type for interstitial ad: ${proxy.javaClass.name}")
                    proxyListener.onAdError(-1, "Invalid listener type")
                    return false
                }

                // 获取广告位ID（从 AdNativeData 中获取）
                val adNativeZoneId = source.adNativeData.firstOrNull()?.zoneId ?: ""

                // Unlike the reward call, the interstitial load also receives the OPAdData itself.
                interstitialAd.loadInterstitial(activity, data, adNativeZoneId, cacheProxy)
                true
            }

            else -> {
                false
            }
        }
    }

    /**
     * 加载Banner广告
     */
    private fun loadBannerMediation(
        activity: Activity,
        data: OPAdData,
        sourceInfos: ArrayList<AdSourceInfo>,
        adContainer: ViewGroup,
        proxyListener: BannerProxyListener
    ): Boolean {
        // 筛选出 MEDIATION 类型的广告源
        val mediationSources = sourceInfos.filter { info ->
            info.networkType == AdNetWorkSourceType.MEDIATION.value
        }

        // No MEDIATION source returns false with no listener call, and loadBanner passes that
        // result straight back.
        if (mediationSources.isEmpty()) {
            return false
        }

        // 获取第一个 MEDIATION 广告源
        val mediationSource = mediationSources.first()

        // 获取广告工厂
        val factory = bannerAdFactories[mediationSource.platform]
        if (factory == null) {
            OpLogUtil.e(TAG, "横幅广告工厂未找到: ${mediationSource.platform}")
            proxyListener.onAdError(-1, "Platform not supported: ${mediationSource.platform}")
            return false
        }

        // 创建广告实例
        val bannerAd = factory(data)

        // 初始化广告数据
        bannerAd.initFromAdData(data)

        // ========== 缓存 Banner 实例 ==========
        // 限制缓存大小，满 20 个时移除一个已有缓存
        if (bannerAdCache.size >= 20) {
            // At 20 entries one existing key is removed through destroyBanner, which also
            // unregisters it from AdCacheManager and destroys it, before the new instance is
            // stored.
            val firstKey = bannerAdCache.keys.firstOrNull()
            firstKey?.let { key ->
                destroyBanner(key)
                OpLogUtil.w(TAG, "Banner 缓存已满，移除最旧缓存: adUnitId=$key")
            }
        }
        // There is one instance per adUnitId. A later load for the same id destroys the earlier one.
        if (bannerAdCache.containsKey(data.adUnitId)) destroyBanner(data.adUnitId)
        // The instance is stored before loadBanner is called, so destroyBanner for this id can
        // reach it while its load is still running.
        bannerAdCache[data.adUnitId] = bannerAd

        // 加载广告 - 从 AdNativeData 中获取广告位ID
        val adNativeZoneId = mediationSource.adNativeData.firstOrNull()?.zoneId ?: ""
        // The caller's BannerProxyListener goes to the banner as is; banners get no cacheable
        // proxy wrapper, unlike reward and interstitial loads.
        bannerAd.loadBanner(activity, adNativeZoneId, adContainer, proxyListener)
        // In the pool, isBannerAdReady asks the banner itself whether it is loaded.
        AdCacheManager.cacheAd(bannerAd, data, AdNetWorkSourceType.MEDIATION)

        return true
    }
}
