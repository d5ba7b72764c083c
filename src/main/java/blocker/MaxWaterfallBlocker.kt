/*
 * Tracks the blocked waterfall slots for each ad type, keyed by the lowercased type. After each
 * change it sends MAX the union of every type's blocked slots as one comma-separated parameter.
 */
package blocker

import com.game.opsdk.ad.model.AdNetWorkSourceType
import com.game.opsdk.ad.model.OPAdData
import com.game.opsdk.ad.provider.max.MaxAdSDK
import java.util.concurrent.ConcurrentHashMap

/**
 * 智能瀑布流开启时，把瀑布流（NON_BIDDER）广告位经 MAX 参数 disable_b2b_ad_unit_ids 屏蔽
 */
object MaxWaterfallBlocker {

    /** 屏蔽参数是否已清除（智能瀑布流关闭时只清一次） */
    var extraParameterCleared = false

    // 广告类型 -> 已屏蔽的广告位
    private val blockedSlots = ConcurrentHashMap<String, Set<String>>()

    /**
     * This is true once any set has been stored for the type, whatever its size.
     */
    fun isAllBlocked(adType: String): Boolean = blockedSlots.containsKey(adType.lowercase())

    /**
     * Collects zone ids from MAX entries of NON_BIDDER type. Entries without a MAX part are
     * skipped, and toSet removes duplicates.
     */
    fun findAdSlots(adData: OPAdData, adType: String): Collection<String> =
        adData.adWaterfallList.mapNotNull { it.max }
            .filter { it.networkType == AdNetWorkSourceType.NON_BIDDER.value }
            .flatMap { native -> native.basicParamList.map { it.zoneId } }
            .toSet()

    /** 返回是否有新增屏蔽 */
    fun blockSlots(slotIds: Collection<String>, adType: String): Boolean {
        val key = adType.lowercase()
        val old = blockedSlots[key].orEmpty()
        // Nothing is sent when there is nothing new, including for an empty input. For example,
        // old {a,b} with {b} returns false, while {b,c} stores {a,b,c}.
        if (old.containsAll(slotIds)) return false
        blockedSlots[key] = old + slotIds
        MaxAdSDK.setExtraParameter(blockedSlots.values.flatten().toSet().joinToString(","))
        // The flag is reset so that the one-time clear is due again.
        extraParameterCleared = false
        return true
    }
}
