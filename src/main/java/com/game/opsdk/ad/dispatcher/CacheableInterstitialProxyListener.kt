/*
 * Wraps an interstitial proxy listener so that a loaded ad goes into AdCacheManager before the
 * load is reported. The parent is built from the original listener's placement id and business
 * listener. Load and error callbacks go to wrappedListener when one is given, and otherwise to the
 * parent implementation.
 */
package com.game.opsdk.ad.dispatcher

import com.game.opsdk.ad.base.BaseDataAd
import com.game.opsdk.ad.cache.AdCacheManager
import com.game.opsdk.ad.model.AdNetWorkSourceType
import com.game.opsdk.ad.model.OPAdData
import com.game.opsdk.ad.proxy.InterstitialProxyListener
import com.game.opsdk.utils.log.OpLogUtil

/**
 * 支持缓存的插屏广告代理监听器
 * 在 onAdLoad 时将广告加入缓存池
 * 
 * @param original 原始代理监听器
 * @param ad 缓存的广告实例
 * @param opAdData 广告数据
 * @param networkType 网络类型
 * @param wrappedListener 可选的包装监听器，存在时回调转发给它
 */
internal class CacheableInterstitialProxyListener(
    original: InterstitialProxyListener,
    private val ad: BaseDataAd,
    private val opAdData: OPAdData,
    private val networkType: AdNetWorkSourceType,
    private val wrappedListener: WrappedInterstitialProxyListener? = null
) : InterstitialProxyListener(original.publicPlacementId, original.publicBusinessListener) {

    // 标记是否已经缓存过了，避免重复缓存
    private var hasCached = false

    /**
     * Errors are only forwarded; nothing is cached or marked, so a later onAdLoad on this instance
     * can still cache.
     */
    override fun onAdError(errorCode: Int, errorMsg: String) {
        // 优先使用外部传入的 wrappedListener
        if (wrappedListener != null) {
            wrappedListener.onAdError(errorCode, errorMsg)
        } else {
            // 否则直接调用父类实现
            super.onAdError(errorCode, errorMsg)
        }
    }

    override fun onAdLoad() {
        // ✅ 第一步：添加到缓存池
        if (!hasCached) {
            // Set before cacheAd, so a repeated onAdLoad on the same instance never adds the ad to
            // the pool twice.
            hasCached = true
            // 将广告加入缓存池，包含 OPAdData
            AdCacheManager.cacheAd(ad, opAdData, networkType)
            OpLogUtil.d(
                "CacheableInterstitialProxyListener",
                "Cached interstitial ad: adUnitId=${opAdData.adUnitId}, networkType=${networkType}"
            )
        }

        // ✅ 第二步：调用WrappedInterstitialProxyListener的onAdLoad方法
        if (wrappedListener != null) {
            // Forwarding happens on every onAdLoad, including repeats that skipped caching.
            wrappedListener.onAdLoad()
        } else {
            // 否则直接调用父类的onAdLoad方法
            super.onAdLoad()
        }
    }
}
