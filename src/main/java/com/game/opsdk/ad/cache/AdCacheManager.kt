/*
 * Process-wide pool of loaded ads, plus a set of keys for platform requests in flight. Ads match
 * on adUnitId and the typeName of the ad type, or on zoneId, type and network in the zone lookups.
 * Only entries that pass isValid() count as cached, but isAdShowing checks every matching entry.
 * The pool is a copy-on-write list, so each lookup iterates a snapshot while a writer replaces the
 * list.
 */
package com.game.opsdk.ad.cache

import com.game.opsdk.ad.base.BaseDataAd
import com.game.opsdk.ad.core.AdType
import com.game.opsdk.ad.model.AdNetWorkSourceType
import com.game.opsdk.ad.model.OPAdData
import com.game.opsdk.utils.log.OpLogUtil
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 广告缓存池：已加载完成的广告（按广告位、类型、来源），以及平台侧正在进行的外部请求
 */
object AdCacheManager {

    private val pool = CopyOnWriteArrayList<AdCacheItem>()
    private val externalRequests = ConcurrentHashMap.newKeySet<String>()

    private fun AdCacheItem.matches(adUnitId: String, adType: AdType) =
        this.adUnitId == adUnitId && this.adType == adType.typeName

    fun cacheAd(ad: BaseDataAd, adData: OPAdData, networkType: AdNetWorkSourceType) {
        // Removing by identity first keeps one entry per ad object, so caching the same ad again
        // replaces its unit and network.
        pool.removeAll { it.ad === ad }
        pool.add(AdCacheItem(ad = ad, adUnitId = adData.adUnitId, zoneId = ad.zoneId, networkType = networkType.value, adType = adData.adType))
        OpLogUtil.d("OPAdLog", "广告已缓存: adUnitId=${adData.adUnitId}, zoneId=${ad.zoneId}, networkType=${networkType.value}")
    }

    /**
     * sendEvent, position and adShowId are passed to isValid. The result is true as soon as any
     * matching entry passes.
     */
    fun hasCachedAd(
        adUnitId: String,
        adType: AdType,
        sendEvent: Boolean = false,
        position: String? = null,
        adShowId: String? = null
    ): Boolean = pool.any { it.matches(adUnitId, adType) && it.isValid(sendEvent, position, adShowId) }

    fun getAllValidCachedAds(adUnitId: String, adType: AdType): List<AdCacheItem> =
        pool.filter { it.matches(adUnitId, adType) && it.isValid() }

    fun removeCache(adUnitId: String, adType: AdType, networkType: AdNetWorkSourceType) {
        // Only entries of the given network are removed; the other network's ads for the same unit
        // stay.
        pool.removeAll { it.matches(adUnitId, adType) && it.networkType == networkType.value }
    }

    fun removeCacheByAd(ad: BaseDataAd) {
        pool.removeAll { it.ad === ad }
    }

    fun clearAllCache() {
        // The pool and the external request keys are both cleared.
        pool.clear()
        externalRequests.clear()
    }

    private fun hasCachedAdZoneId(zoneId: String, adType: AdType, networkType: AdNetWorkSourceType) =
        pool.any { it.zoneId == zoneId && it.adType == adType.typeName && it.networkType == networkType.value && it.isValid() }

    fun hasMediationCachedAdZoneId(zoneId: String, adType: AdType) =
        hasCachedAdZoneId(zoneId, adType, AdNetWorkSourceType.MEDIATION)

    fun hasNonBidderCachedAdZoneId(zoneId: String, adType: AdType) =
        hasCachedAdZoneId(zoneId, adType, AdNetWorkSourceType.NON_BIDDER)

    fun isAdShowing(adUnitId: String, adType: AdType): Boolean =
        pool.any { it.matches(adUnitId, adType) && it.ad.isAdShowing() }

    fun markExternalRequest(zoneId: String, adType: AdType) {
        // The key is typeName, an underscore, then zoneId, for example reward_123. It is a set, so
        // marking twice stores one key, and one clear removes it.
        externalRequests.add("${adType.typeName}_$zoneId")
    }

    fun hasExternalRequest(zoneId: String, adType: AdType): Boolean =
        externalRequests.contains("${adType.typeName}_$zoneId")

    fun clearExternalRequest(zoneId: String, adType: AdType) {
        externalRequests.remove("${adType.typeName}_$zoneId")
    }
}
