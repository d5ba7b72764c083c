/*
 * Holds one cached ad with its lookup keys and timestamps; validity is delegated to the ad itself.
 */
package com.game.opsdk.ad.cache

import com.game.opsdk.ad.base.BaseDataAd

/**
 * 广告缓存项，包含广告对象及其元数据
 */
data class AdCacheItem(
    val ad: BaseDataAd,
    val cacheTime: Long = System.currentTimeMillis(),
    val expireTime: Long = 0L,
    val adUnitId: String,
    val zoneId: String,
    val networkType: String,
    val adType: String // 用于区分广告类型的字段
) {
    /**
     * 检查广告是否依然有效
     */
    fun isValid(
        sendEvent: Boolean = false,
        position: String? = null,
        adShowId: String? = null
    ): Boolean {
        // Neither timestamp is consulted; the result is only the ad's readiness answer.
        return ad.isAdReady(sendEvent, position, adShowId)
    }
}
