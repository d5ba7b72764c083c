/*
 * Serves as the base for rewarded video ads: subclasses supply loading and showing, and call the
 * notify helpers as network events arrive. Each helper forwards its event to an optional proxy
 * listener, skipping it when the listener is null. Several helpers also update the ad's inherited
 * state through mark calls and log under the OPAdLog tag. Closing also evicts the ad from
 * AdCacheManager, while notifyMaxShow sends a rewarded-ad opportunity event to analytics rather
 * than to a listener.
 */
package com.game.opsdk.ad.base

import android.app.Activity

import com.game.opsdk.ad.cache.AdCacheManager
import com.game.opsdk.ad.proxy.RewardVideoProxyListener
import com.game.opsdk.ad.report.axonevent.AxonAnalytics
import com.game.opsdk.core.api.EventReporter
import com.game.opsdk.core.api.EventReporterRegistry
import com.game.opsdk.utils.log.OpLogUtil

import ad.analytics.events.AdRevenueReporter
import ad.analytics.events.RewardedAdOpportunityEvent

abstract class BaseRewardAd : BaseDataAd() {

    var rewardAmount: Int = 1

    override fun destroy() {
        super.destroy()
    }


    fun notifyAdClose(proxyListener: RewardVideoProxyListener?) {
        proxyListener?.onAdClose()
        markClosed()
        OpLogUtil.d("OPAdLog", "激励视频已关闭: $placementId")
        // Eviction comes last, after the listener has been told and the ad marked closed, so the
        // closed instance is dropped from the cache.
        AdCacheManager.removeCacheByAd(this)
    }

    fun notifyAdError(proxyListener: RewardVideoProxyListener?, errorCode: Int, errorMsg: String) {
        proxyListener?.onAdError(errorCode, errorMsg)
        // Errors mark a load failure but, unlike close, leave any cache entry in place.
        markLoadFailed()
        OpLogUtil.e("OPAdLog", "激励视频错误: $errorCode, $errorMsg, positionId: $placementId")
    }

    fun notifyAdIntercept(proxyListener: RewardVideoProxyListener?, data: Any?, state: String) {
        proxyListener?.onAdIntercept(data, state)
        OpLogUtil.d("OPAdLog", "激励视频被拦截: $placementId")
    }

    fun notifyAdLoad(proxyListener: RewardVideoProxyListener?) {
        proxyListener?.onAdLoad()
        markLoadSuccess()
        OpLogUtil.d("OPAdLog", "激励视频加载成功: $placementId")
    }

    /**
     * isReady defaults to true, so callers pass a value only to report a not-ready state.
     */
    fun notifyAdReady(proxyListener: RewardVideoProxyListener?, isReady: Boolean = true) {
        proxyListener?.onAdReady(isReady)
    }

    fun notifyAdRevenue(proxyListener: RewardVideoProxyListener?, dataBean: Any?) {
        proxyListener?.onAdRevenue(dataBean)
    }

    fun notifyAdShow(proxyListener: RewardVideoProxyListener?, state: String) {
        proxyListener?.onAdShow(state)
        markShown()
        OpLogUtil.d("OPAdLog", "激励视频已展示: $placementId")
    }

    fun notifyAdStatus(proxyListener: RewardVideoProxyListener?, code: Int, data: Any?) {
        proxyListener?.onAdStatus(code, data)
    }

    fun notifyMaxShow() {
        // Makes sure the reporter object is initialized before reporting
        AdRevenueReporter
        // The registry may return null, in which case only the AxonAnalytics call below records
        // the event; both calls send an empty attribute map.
        val reporter: EventReporter? = EventReporterRegistry.get()
        reporter?.reportEvent(RewardedAdOpportunityEvent.INSTANCE.eventName, emptyMap())

        AxonAnalytics.trackEvent(RewardedAdOpportunityEvent.INSTANCE.eventName, emptyMap())


    }

    fun notifyPlatformAdError(proxyListener: RewardVideoProxyListener?, dataBean: Any?, platformType: Int, errorType: Int, errorCode: Int, errorMsg: String, state: String) {
        proxyListener?.onPlatformAdError(dataBean, platformType, errorType, errorCode, errorMsg, state)
        // This path marks a load failure just as notifyAdError does, but writes no log line.
        markLoadFailed()
    }

    fun notifyPlatformAdStart(proxyListener: RewardVideoProxyListener?, dataBean: Any?, platformType: Int) {
        proxyListener?.onPlatformAdStart(dataBean, platformType)
    }

    fun notifyPlatformAdSuccess(proxyListener: RewardVideoProxyListener?, dataBean: Any?, platformType: Int) {
        proxyListener?.onPlatformAdSuccess(dataBean, platformType)
    }

    fun notifyRewardVerify(proxyListener: RewardVideoProxyListener?, data: Any?, verify: Boolean) {
        proxyListener?.onRewardVerify(data, verify)
        // The listener hears every verification result, but only verify == true marks the ad
        // rewarded; for example, false is forwarded and state is left unchanged.
        if (verify) {
            markRewarded()
        }
        OpLogUtil.d("OPAdLog", "奖励验证: $verify, positionId: $placementId")
    }

    fun notifyVideoCached(proxyListener: RewardVideoProxyListener?) {
        proxyListener?.onVideoCached()
        OpLogUtil.d("OPAdLog", "激励视频缓存成功: $placementId")
    }

    fun notifyVideoClick(proxyListener: RewardVideoProxyListener?) {
        proxyListener?.onAdVideoClick()
        OpLogUtil.d("OPAdLog", "激励视频已点击: $placementId")
    }

    fun notifyVideoComplete(proxyListener: RewardVideoProxyListener?) {
        proxyListener?.onVideoComplete()
        OpLogUtil.d("OPAdLog", "激励视频播放完成: $placementId")
    }

    /**
     * The listener here is non-null, unlike the nullable one every notify helper accepts.
     */
    abstract fun loadRewardVideo(activity: Activity, zoneId: String, proxyListener: RewardVideoProxyListener)

    abstract fun show(activity: Activity)

    /**
     * The overload also takes a zoneId for the show call.
     */
    abstract fun show(activity: Activity, zoneId: String)

}
