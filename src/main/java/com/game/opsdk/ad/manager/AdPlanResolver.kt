/*
 * Turns a network ad config into one plan per ad format. It caches the Max SDK key, asks
 * AdExperimentProcessor which planId each placement hit, keeps only the matching plans, and groups
 * them by lowercased adFormat. For each kept plan it copies the unit settings and builds
 * waterfalls with buildWaterfallList. That method groups ad units by source type, orders them with
 * WaterfallComparator for the device country, and prices each unit with findBidFloor. The result
 * carries the plan map plus the experiment step's hadNeedDelay flag.
 */
package com.game.opsdk.ad.manager

import android.app.Application
import analytics2.AdAppInfo
import com.game.opsdk.ad.model.AdNativeData
import com.game.opsdk.ad.model.AdNetWorkSourceType
import com.game.opsdk.ad.model.AdUnit
import com.game.opsdk.ad.model.AdUnitConfigs
import com.game.opsdk.ad.model.AdWaterfall
import com.game.opsdk.ad.model.AdZoneIdInfo
import com.game.opsdk.ad.model.BidFloor
import com.game.opsdk.ad.model.OPAdData
import com.game.opsdk.ad.model.OPNetWorkAdData
import com.game.opsdk.utils.DeviceUtils
import com.game.opsdk.utils.GsonUtil
import com.game.opsdk.utils.log.OpLogUtil

/**
 * 广告计划解析器
 *
 * 职责：
 * - 调用 AdExperimentProcessor 获取实验参数
 * - 命中 planId 后填充 adData 计划列表
 * - 将 AdUnit 按 adUnitType 分组，计算瀑布流 countryWaterfall
 *
 */
class AdPlanResolver(
    application: Application
) {

    /**
     * Created with the resolver and reused by every resolveAdConfig call.
     */
    val configParser = AdExperimentProcessor(application)

    /**
     * 解析广告配置，返回结果对象 [ResolveResult]
     */
    fun resolveAdConfig(networkData: OPNetWorkAdData): ResolveResult {
        // 缓存 Max SDK Key
        val rawMaxKey = networkData.adStrategyList.network.max.sdkKey
        // An empty key leaves any earlier cached AdAppInfo.maxSdkKey in place rather than clearing
        // it.
        if (rawMaxKey.isNotEmpty()) {
            AdAppInfo.maxSdkKey = rawMaxKey
            OpLogUtil.d("AdPlanResolver", "maxKey 已缓存")
        }
        // The full pretty-printed input is dumped only when AdAppInfo.isDebug is set.
        if (AdAppInfo.isDebug) {
            OpLogUtil.d("本次使用的配置数据：\n ${GsonUtil.getPrettyGson().toJson(networkData)}")
        }

        // ── 第一阶段：实验参数处理 ──────────────────────
        val resolveResult = configParser.resolveParams(networkData.adAbTest)
        // Used as a lookup keyed by placementId; a plan survives the filter below only when the
        // entry for its placementId equals its own planId.
        val hitPlanIds = resolveResult.results
        OpLogUtil.d("AdPlanResolver", "参数处理的结果为 ")

        // ── 第二阶段：只保留命中实验 planId 的计划 ─────────────────────
        val filteredPlans = networkData.adStrategyList.plans
            .filter { plan -> hitPlanIds[plan.placementId] == plan.planId }

        // ── 第三阶段：按广告类型分组，填充计划列表 ─────────────────────
        val adDataMap: Map<String, OPAdData> = filteredPlans
            .groupBy { it.adFormat.lowercase() }
            .mapValues { (typeStr, plans) ->

                val plan = plans.first()
                // When several surviving plans share a format, only the first in list order is
                // used. For example, hit plans A ("Banner") and B ("banner") yield one "banner"
                // entry built from A, and B is dropped.
                OpLogUtil.d("AdPlanResolver", "$typeStr 命中计划 placementId=${plan.placementId} planId=${plan.planId}")

                // status is fixed at 1. maxSdkKey is read straight from the network data, so it
                // can be empty here even when AdAppInfo still holds an older key.
                OPAdData(
                    adType = typeStr,
                    adUnitConfigs = AdUnitConfigs(
                        appharbrMaterialSwitch = plan.adUnitConfig.appharbrMaterialBlockSwitch,
                        maxUsrLevelCtrl = plan.adUnitConfig.smartWaterfallSwitch,
                        maxWtfStrategy = plan.adUnitConfig.smartWaterfallStrategyControlCount,
                        reqAfterCls = plan.adUnitConfig.preloadAfterAdCloseSwitch,
                        reqAutoT = plan.adUnitConfig.scheduledCacheTimeSeconds,
                        reqMaxT = plan.adUnitConfig.dailyMaxDisplayCount,
                        adRequestTimeoutSeconds = plan.adUnitConfig.adRequestTimeoutSeconds,
                        samplingRatio = plan.adUnitConfig.samplingRatio
                    ),
                    adUnitId = plan.placementId,
                    placementName = plan.placementName,
                    adWaterfallList = buildWaterfallList(plan.adUnits),
                    status = 1,
                    planId = plan.planId,
                    planName = plan.planName,
                    maxSdkKey = networkData.adStrategyList.network.max.sdkKey,
                    admobSdkKey = networkData.adStrategyList.network.admobMediation.sdkKey
                )
            }

        OpLogUtil.d("AdPlanResolver", "广告配置解析完成，共 ${adDataMap.size} 种类型: ${adDataMap.keys}")
        // Unlike the dump above, this serializes the whole result map on every call regardless of
        // isDebug.
        OpLogUtil.d("AdPlanResolver", "广告配置解析完成， \n  ${GsonUtil.getPrettyGson().toJson(adDataMap)}")

        // LinkedHashMap keeps groupBy's first-seen format order; hadNeedDelay is passed through
        // unchanged from the experiment step.
        return ResolveResult(plans = LinkedHashMap(adDataMap), hadNeedDelay = resolveResult.hadNeedDelay)
    }

    /**
     * 将 [AdUnit] 列表按 adUnitType 分组，对每组生成一条 [AdWaterfall]
     *
     * - adUnitType == 1 → MEDIATION
     * - adUnitType == 2 → NON_BIDDER
     * - 其他 → 归入 MEDIATION（兜底）
     *
     * 同一 type 下的多个 adUnit 按 [WaterfallComparator] 排序
     */
    fun buildWaterfallList(adUnits: List<AdUnit>): ArrayList<AdWaterfall> {
        // Normalized once per call so the comparator and findBidFloor compare against the same
        // code, e.g. " us" becomes "US".
        val country = DeviceUtils.getDeviceCountry().trim().uppercase(java.util.Locale.US)
        OpLogUtil.d("AdPlanResolver", "buildWaterfallList: 国家=$country 广告单元总数=${adUnits.size}")

        return adUnits
            .groupBy { adUnit ->
                when (adUnit.adUnitType) {
                    // Type 1 and every unknown type fall into the same MEDIATION group, so the
                    // list holds at most two waterfalls.
                    AD_UNIT_TYPE_MEDIATION -> AdNetWorkSourceType.MEDIATION.value
                    AD_UNIT_TYPE_NON_BIDDER -> AdNetWorkSourceType.NON_BIDDER.value
                    else -> AdNetWorkSourceType.MEDIATION.value
                }
            }
            .map { (type, units) ->
                val sortedUnits = units.sortedWith(WaterfallComparator(this, country))
                // Zones follow the comparator's order, each priced for the device country.
                var mainIds = sortedUnits.map { unit ->
                    AdZoneIdInfo(
                        zoneId = unit.adUnitRemoteId,
                        floorPrice = findBidFloor(unit.bidFloors, country), // 获取对应国家的底价
                    )
                }
                // adMod is always null here; only max carries the ordered zones, tagged with the
                // group's source type value.
                AdWaterfall(
                    max = AdNativeData(mainIds, type),
                    adMod = null
                )
            }
            .toCollection(ArrayList())
    }



    companion object {
        // 归入 MEDIATION
        const val AD_UNIT_TYPE_MEDIATION = 1
        // 归入 NON_BIDDER
        const val AD_UNIT_TYPE_NON_BIDDER = 2

        /**
         * 从 bidFloors 列表中找到当前国家对应的 prices；找不到则取全局默认值（countries 为空）；再找不到返回 0.0
         */
        @JvmStatic
        fun findBidFloor(floors: List<BidFloor>, country: String): Double {
            // Order of lookup: first floor whose non-empty countries list contains the country
            // (ignoring case), then first floor with no countries, then 0.0. For example,
            // [{[US,CA],2.0},{[],0.5}] gives 2.0 for "us" and 0.5 for "DE", and an empty list
            // gives 0.0.
            return floors.firstOrNull { it.countries.isNotEmpty() && it.countries.any { c -> c.equals(country, ignoreCase = true) } }?.prices
                ?: floors.firstOrNull { it.countries.isEmpty() }?.prices
                ?: 0.0
        }
    }
}
