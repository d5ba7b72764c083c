/*
 * Adds two abstract show overloads and a load method that takes OPAdData to BaseDataAd for
 * interstitial ads. Its notify helpers pass events to an optional InterstitialProxyListener, and
 * for show, load, error and close they update the inherited flags. On close it also calls
 * AdCacheManager.removeCacheByAd with this ad. Unlike the banner version, close has no duplicate
 * guard.
 */
package com.game.opsdk.ad.base

import android.app.Activity
import com.game.opsdk.ad.cache.AdCacheManager
import com.game.opsdk.ad.model.OPAdData
import com.game.opsdk.ad.proxy.InterstitialProxyListener
import com.game.opsdk.utils.log.OpLogUtil

/**
 * 插屏广告抽象类
 * 提供插屏广告的通用功能和状态管理
 */
abstract class BaseInterstitialAd : BaseDataAd() {

    /**
     * 加载插屏广告
     * @param activity Activity上下文
     * @param zoneId 广告位ID
     * @param proxyListener 广告回调
     */
    abstract fun loadInterstitial(
        activity: Activity, adData: OPAdData, zoneId: String, proxyListener: InterstitialProxyListener
    )

    /**
     * 展示插屏广告
     */
    abstract fun show(activity: Activity, zoneId: String)
    /**
     * This overload has no zoneId; subclasses decide how it relates to the two-argument form.
     */
    abstract fun show(activity: Activity)

    /**
     * 插屏广告状态管理
     */

    fun notifyAdShow(proxyListener: InterstitialProxyListener?, state: String) {
        // The state string is passed to the listener unchanged, and hasShown is set after the
        // callback.
        proxyListener?.onAdShow(state)
        markShown()
        OpLogUtil.d("OPAdLog","插屏广告已展示: $placementId")
    }

    fun notifyAdLoad(proxyListener: InterstitialProxyListener?) {
        proxyListener?.onAdLoad()
        markLoadSuccess()
        OpLogUtil.d("OPAdLog","插屏广告加载成功: $placementId")
    }

    fun notifyAdError(proxyListener: InterstitialProxyListener?, errorCode: Int, errorMsg: String) {
        proxyListener?.onAdError(errorCode, errorMsg)
        markLoadFailed()
        OpLogUtil.e("OPAdLog","插屏广告错误: $errorCode, $errorMsg, positionId: $placementId")
    }

    fun notifyAdStatus(proxyListener: InterstitialProxyListener?, code: Int, data: Any?) {
        proxyListener?.onAdStatus(code, data)
    }

    fun notifyAdRevenue(proxyListener: InterstitialProxyListener?, dataBean: Any?) {
        proxyListener?.onAdRevenue(dataBean)
    }

    fun notifyAdClick(proxyListener: InterstitialProxyListener?) {
        proxyListener?.onAdClicked()
        OpLogUtil.d("OPAdLog","插屏广告已点击: $placementId")
    }

    /**
     * isReady defaults to true, and no flag is changed here, so isAdReady still depends only on
     * the load, error and closed flags.
     */
    fun notifyAdReady(proxyListener: InterstitialProxyListener?, isReady: Boolean = true) {
        proxyListener?.onAdReady(isReady)
    }

    /**
     * There is no hasClosed check, so each call invokes onAdClosed and the cache removal again.
     */
    fun notifyAdClose(proxyListener: InterstitialProxyListener?) {
        proxyListener?.onAdClosed()
        markClosed()
        OpLogUtil.d("OPAdLog","插屏广告已关闭: $placementId")
        // This runs after markClosed, so hasClosed is already true when the cache entry for this
        // ad is removed.
        AdCacheManager.removeCacheByAd(this)
    }

    /**
     * An intercept is passed on and logged only. Because load and error flags are untouched,
     * isAdReady keeps its previous result.
     */
    fun notifyAdIntercept(
        proxyListener: InterstitialProxyListener?,
        data: Any?,
        state: String
    ) {
        proxyListener?.onAdIntercept(data, state)
        OpLogUtil.d("OPAdLog","插屏拦截: $placementId")
    }

    fun notifyPlatformAdStart(
        proxyListener: InterstitialProxyListener?,
        dataBean: Any?,
        platformType: Int
    ) {
        proxyListener?.onPlatformAdStart(dataBean, platformType)
    }

    fun notifyPlatformAdSuccess(
        proxyListener: InterstitialProxyListener?,
        dataBean: Any?,
        platformType: Int
    ) {
        proxyListener?.onPlatformAdSuccess(dataBean, platformType)
    }

    fun notifyPlatformAdError(
        proxyListener: InterstitialProxyListener?,
        dataBean: Any?,
        platformType: Int,
        errorType: Int,
        errorCode: Int,
        errorMsg: String,
        state: String
    ) {
        proxyListener?.onPlatformAdError(dataBean, platformType, errorType, errorCode, errorMsg, state)
    }

    /**
     * Adds nothing to the base cleanup: it clears the activity reference and adData, then resets
     * the flags.
     */
    override fun destroy() {
        super.destroy()
    }

}
