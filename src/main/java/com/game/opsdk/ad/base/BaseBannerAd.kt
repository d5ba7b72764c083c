/*
 * Adds a container view and abstract load, auto-refresh and show methods to the shared ad state of
 * BaseDataAd for banner ads. The notify helpers pass each ad event to an optional
 * BannerProxyListener. For show, load, error and close they also update the inherited state flags.
 * When the listener is null, nothing is passed on, but those flags still change, so isAdReady and
 * isAdShowing stay accurate.
 */
package com.game.opsdk.ad.base

import android.app.Activity
import android.view.ViewGroup
import com.game.opsdk.ad.proxy.BannerProxyListener
import com.game.opsdk.utils.log.OpLogUtil

/**
 * 横幅广告抽象类
 * 提供横幅广告的通用功能和状态管理
 */
abstract class BaseBannerAd : BaseDataAd() {

    var bannerContainer: ViewGroup? = null

    /**
     * 加载横幅广告
     * @param activity Activity上下文
     * @param zoneAdId 广告位ID
     * @param container 广告容器
     * @param proxyListener 广告回调
     */
    abstract fun loadBanner(activity: Activity, zoneAdId: String, container: ViewGroup, proxyListener: BannerProxyListener)

    /**
     * 开始自动刷新
     */
    abstract fun startAutoRefresh()

    /**
     * 停止自动刷新
     */
    abstract fun stopAutoRefresh()

    /**
     * 展示横幅广告
     */
    abstract fun show()

    /**
     * The listener is told first and hasShown is set after, so during onAdShow isAdShowing still
     * reflects the earlier state.
     */
    fun notifyAdShow(proxyListener: BannerProxyListener?) {
        proxyListener?.onAdShow()
        markShown()
        OpLogUtil.d("OPAdLog","横幅广告已展示: $placementId")
    }

    /**
     * Sets isLoadSuccess and clears hasError, which is what makes isAdReady return true while
     * hasClosed is false.
     */
    fun notifyAdLoad(proxyListener: BannerProxyListener?) {
        proxyListener?.onAdLoad()
        markLoadSuccess()
        OpLogUtil.d("OPAdLog","横幅广告加载成功: $placementId")
    }

    /**
     * markLoadFailed clears isLoadSuccess and sets hasError, so isAdReady is false until a later
     * successful load.
     */
    fun notifyAdError(proxyListener: BannerProxyListener?, errorCode: Int, errorMsg: String) {
        proxyListener?.onAdError(errorCode, errorMsg)
        markLoadFailed()
        OpLogUtil.e("OPAdLog","横幅广告错误: $errorCode, $errorMsg, positionId: $placementId")
    }

    /**
     * Status, revenue and click events are only passed on and change no state flag.
     */
    fun notifyAdStatus(proxyListener: BannerProxyListener?, code: Int, data: Any?) {
        proxyListener?.onAdStatus(code, data)
    }

    fun notifyAdRevenue(proxyListener: BannerProxyListener?, dataBean: Any?) {
        proxyListener?.notifyAdRevenue(dataBean)
    }

    fun notifyAdClick(proxyListener: BannerProxyListener?) {
        proxyListener?.onAdClicked()
        OpLogUtil.d("OPAdLog","横幅广告已点击: $placementId")
    }

    /**
     * The hasClosed guard means a second close call returns without calling onAdClosed again. The
     * guard is reset only by resetState, destroy or markAsShowing.
     */
    fun notifyAdClose(proxyListener: BannerProxyListener?) {
        if (hasClosed.get()) {
            OpLogUtil.d("OPAdLog", "横幅广告已关闭,不需要重复调用: ")
            return
        }
        proxyListener?.onAdClosed()
        markClosed()
        OpLogUtil.d("OPAdLog", "横幅广告已关闭: $placementId")
    }

    /**
     * The platform start, success and error callbacks are passed through unchanged, with no state
     * update.
     */
    fun notifyPlatformAdStart(
        proxyListener: BannerProxyListener?,
        dataBean: Any?,
        platformType: Int
    ) {
        proxyListener?.onPlatformAdStart(dataBean, platformType)
    }

    fun notifyPlatformAdSuccess(
        proxyListener: BannerProxyListener?,
        dataBean: Any?,
        platformType: Int
    ) {
        proxyListener?.onPlatformAdSuccess(dataBean, platformType)
    }

    fun notifyPlatformAdError(
        proxyListener: BannerProxyListener?,
        dataBean: Any?,
        platformType: Int,
        errorType: Int,
        errorCode: Int,
        errorMsg: String
    ) {
        proxyListener?.onPlatformAdError(dataBean, platformType, errorType, errorCode, errorMsg)
    }

}
