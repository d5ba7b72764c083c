/*
 * A caching wrapper for reward video listeners. The first onAdLoad stores the ad with its OPAdData
 * and network type in AdCacheManager, then load and error callbacks go to wrappedListener if
 * present, or else to the parent. Unlike the interstitial wrapper, it also passes opAdData to the
 * parent through setAdData at construction.
 */
package com.game.opsdk.ad.dispatcher

import com.game.opsdk.ad.base.BaseDataAd
import com.game.opsdk.ad.cache.AdCacheManager
import com.game.opsdk.ad.model.AdNetWorkSourceType
import com.game.opsdk.ad.model.OPAdData
import com.game.opsdk.ad.proxy.RewardVideoProxyListener
import com.game.opsdk.utils.log.OpLogUtil

internal class CacheableRewardVideoProxyListener(
    original: RewardVideoProxyListener,
    private val ad: BaseDataAd,
    private val opAdData: OPAdData,
    private val networkType: AdNetWorkSourceType,
    private val wrappedListener: WrappedRewardVideoProxyListener? = null
) : RewardVideoProxyListener(original.publicPlacementId, original.publicBusinessListener) {

    // 标记是否已经缓存过了，避免重复缓存
    private var hasCached = false

    /**
     * Runs during construction, so setAdData has already been called before any load or error
     * callback can reach this listener.
     */
    init {
        // 设置当前监听器对应的广告数据
        setAdData(opAdData)
    }

    override fun onAdError(errorCode: Int, errorMsg: String) {
        if (wrappedListener != null) {
            wrappedListener.onAdError(errorCode, errorMsg)
        } else {
            super.onAdError(errorCode, errorMsg)
        }
    }

    override fun onAdLoad() {
        // ✅ 第一步：添加到缓存池
        if (!hasCached) {
            // Marked first, so repeated onAdLoad calls are forwarded each time but cache the ad
            // only once.
            hasCached = true
            AdCacheManager.cacheAd(ad, opAdData, networkType)
            OpLogUtil.d(
                "CacheableRewardVideoProxyListener",
                "Cached reward ad: adUnitId=${opAdData.adUnitId}, networkType=${networkType}"
            )
        }

        // ✅ 第二步：调用WrappedRewardVideoProxyListener的onAdLoad方法
        if (wrappedListener != null) {
            wrappedListener.onAdLoad()
        } else {
            super.onAdLoad()
        }
    }
}
