/*
 * Builds a typed proxy listener around the caller's AdListener and hands it, together with the
 * OPAdData given at construction, to AdRequestDispatcher for rewarded, interstitial or banner
 * loading. loadAd first checks for an Activity, then creates the matching adapter and proxy pair,
 * attaches adData and picks the dispatcher method by ad type. Readiness checks go to
 * AdCacheManager, and destroy passes teardown on to the dispatcher.
 */
package com.game.opsdk.ad.loader

import android.view.ViewGroup
import com.game.opsdk.ad.cache.AdCacheManager
import com.game.opsdk.ad.core.AdError
import com.game.opsdk.ad.core.AdListener
import com.game.opsdk.ad.core.AdRequest
import com.game.opsdk.ad.core.AdType
import com.game.opsdk.ad.dispatcher.AdRequestDispatcher
import com.game.opsdk.ad.model.OPAdData
import com.game.opsdk.ad.proxy.BannerProxyListener
import com.game.opsdk.ad.proxy.BaseProxyListener
import com.game.opsdk.ad.proxy.InterstitialProxyListener
import com.game.opsdk.ad.proxy.RewardVideoProxyListener
import com.game.opsdk.utils.log.OpLogUtil

/**
 * 统一广告加载器
 */
class UnifiedAdLoader(private val adData: OPAdData) {
    
    /**
     * Read once from adData when the loader is constructed.
     */
    val planId = adData.planId
    
    /**
     * 创建对应类型的 ProxyListener
     */
    private fun createProxyListener(
        adType: AdType,
        listener: AdListener?,
        adUnitId: String
    ): BaseProxyListener {
        // Each branch pairs an adapter with its proxy under the same unit id. Any other ad type
        // throws IllegalArgumentException, which loadAd does not catch, because loadAd builds the
        // listener before its own type switch.
        return when (adType) {
            AdType.REWARDED -> {
                val adapter = RewardVideoListenerAdapter(adType, adUnitId, listener)
                RewardVideoProxyListener(adUnitId, adapter)
            }
            AdType.INTERSTITIAL -> {
                val adapter = InterstitialListenerAdapter(adType, adUnitId, listener)
                InterstitialProxyListener(adUnitId, adapter)
            }
            AdType.BANNER -> {
                val adapter = BannerListenerAdapter(adType, adUnitId, listener)
                BannerProxyListener(adUnitId, adapter)
            }
            else -> throw IllegalArgumentException("Unsupported ad type: $adType")
        }
    }
    
    /**
     * 销毁资源
     */
    fun destroy() {
        OpLogUtil.d("OPAdLog", "UnifiedAdLoader 已销毁")
        // Teardown is delegated entirely to AdRequestDispatcher.
        AdRequestDispatcher.destroy()
    }
    
    /**
     * 检查广告是否已准备好
     * 查询 AdCacheManager 的缓存
     */
    fun isAdReady(
        adUnitId: String, 
        adType: AdType, 
        sendEvent: Boolean = false, 
        position: String? = null, 
        adShowId: String? = null
    ): Boolean {
        // Pure delegation: sendEvent, position and adShowId are passed through to the cache lookup
        // unchanged.
        return AdCacheManager.hasCachedAd(adUnitId, adType, sendEvent, position, adShowId)
    }
    
    /**
     * 加载广告（新接口）
     * 入口只传 AdType，根据广告类型映射到对应的加载方法
     */
    fun loadAd(request: AdRequest): Boolean {
        val adType = request.adType
        // Without an Activity the request fails at once. The listener gets AdError(-1, "Activity
        // is required"), and no proxy is created.
        val activity = request.activity ?: run {
            OpLogUtil.e("OPAdLog", "需要 Activity")
            request.listener?.onAdLoadFailed(adType, request.adUnitId, 
                AdError(-1, "Activity is required"))
            return false
        }
        
        // 创建代理监听器
        val proxyListener = createProxyListener(adType, request.listener, request.adUnitId)
        // Attached before dispatch so the proxy carries this loader's ad data into the load.
        proxyListener.setAdData(adData)

        // 根据广告类型分发到对应的加载方法
        return when (adType) {
            AdType.REWARDED -> {
                // The is-check smart-casts to the subtype the dispatcher needs. Given
                // createProxyListener's mapping it always holds, so the false branch is only a
                // fallback.
                if (proxyListener is RewardVideoProxyListener) {
                    AdRequestDispatcher.loadRewardVideo(activity, adData, proxyListener)
                } else {
                    false
                }
            }

            AdType.INTERSTITIAL -> {
                if (proxyListener is InterstitialProxyListener) {
                    AdRequestDispatcher.loadInterstitial(activity, adData, proxyListener)
                } else {
                    false
                }
            }

            AdType.BANNER -> {
                // Banner 广告必须提供容器
                val container = request.extras?.get("container") as? ViewGroup
                if (container != null && proxyListener is BannerProxyListener) {
                    AdRequestDispatcher.loadBanner(activity, adData, container, proxyListener)
                } else {
                    OpLogUtil.e("OPAdLog", "横幅广告需要容器 ViewGroup")
                    false
                }
            }

            else -> {
                OpLogUtil.e("OPAdLog", "不支持的广告类型: $adType")
                false
            }
        }
    }
    
    /**
     * 展示广告
     */
    fun showAd(request: AdRequest, zoneId: String): Boolean {
        // Always returns false after logging a warning, and neither argument is used.
        OpLogUtil.w("OPAdLog", "showAd() 已废弃，请直接使用 AdRequestDispatcher")
        return false
    }
}
