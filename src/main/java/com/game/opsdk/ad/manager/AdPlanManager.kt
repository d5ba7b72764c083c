/*
 * Holds the current ad plans in a concurrent map keyed by ad type string. updatePlans replaces the
 * whole set, and getPlan reads it by AdType.
 */
package com.game.opsdk.ad.manager

import com.game.opsdk.ad.core.AdType
import com.game.opsdk.ad.model.OPAdData
import com.game.opsdk.utils.log.OpLogUtil
import java.util.concurrent.ConcurrentHashMap

/**
 * 广告计划管理器
 *
 * 管理所有广告类型的计划数据。
 */
class AdPlanManager {

    val plans = ConcurrentHashMap<String, OPAdData>()

    /**
     * 更新计划数据
     *
     * @param newPlans 解析后的计划 Map（key 为广告类型字符串）
     */
    fun updatePlans(newPlans: Map<String, OPAdData>) {
        plans.putAll(newPlans)
        // putAll followed by retainAll swaps in the new set without ever emptying the map. A
        // concurrent reader may briefly see old keys beside new ones.
        plans.keys.retainAll(newPlans.keys)
        OpLogUtil.d("AdPlanManager", "计划已更新，共 ${plans.size} 种类型: ${plans.keys.toString()}")
    }

    /**
     * 按广告类型获取计划
     */
    fun getPlan(adType: AdType): OPAdData? {
        // Stored keys must be lowercase to match; for example, typeName Banner is looked up as
        // banner.
        return plans[adType.typeName.lowercase()]
    }
}
