/*
 * Relays banner ad callbacks to a business listener, logging each one and reporting ad events
 * along the way. onPlatformAdStart records the platform type and data bean, starts a countdown and
 * reports REQUEST. onAdLoad and onPlatformAdSuccess cancel that countdown, and if it expires
 * first, onCountDownOver falls into onAdError. The adShown, adClosed and adError flags limit the
 * show timing, close and error paths to their first call. Each forward to the business listener
 * looks its method up by reflection and swallows any exception, so a listener lacking a method, or
 * a null listener, is simply skipped.
 */
package com.game.opsdk.ad.proxy

import ad.analytics.events.AdEventType
import com.game.opsdk.ad.core.AdType
import com.game.opsdk.ad.report.AdEventReporter
import com.game.opsdk.utils.log.OpLogUtil

/**
 * 横幅广告代理监听器
 * 
 * 特殊功能：
 * - 横幅展示时长统计
 */
class BannerProxyListener(positionId: String, businessListener: Any?) :
    BaseProxyListener(AdType.BANNER, positionId, businessListener) {
    
    /**
     * 广告加载成功回调
     */
    override fun onAdLoad() {
        OpLogUtil.d("OPAdLog", "横幅广告加载: $placementId")
        // Cancelling here keeps the countdown from later calling onCountDownOver, and through it
        // onAdError, for an ad that did load.
        cancelCountDown()
        
        try {
            // getMethod finds only a public method with no parameters. A missing one throws
            // NoSuchMethodException, which the catch absorbs.
            businessListener?.javaClass?.getMethod("onAdLoad")?.invoke(businessListener)
        } catch (e: Exception) {
            // 业务监听器未实现该方法时忽略
        }
    }
    
    /**
     * 广告展示成功回调
     */
    fun onAdShow() {
        // Only the first call flips adShown and records banner show timing. Every later call takes
        // the else branch, which still reports IMPRESS and forwards onAdShow, so three shows give
        // three IMPRESS events but one timing record.
        if (adShown.compareAndSet(false, true)) {
            OpLogUtil.d("OPAdLog", "横幅广告展示: $placementId")

            // 记录广告展示时间戳（用于计算展示时长）
            val ctx = getOrCreateEventContext()
            AdEventReporter.reportBannerShowTiming(ctx, "banner")

            reportEvent(AdEventType.IMPRESS)

            try {
                businessListener?.javaClass?.getMethod("onAdShow")?.invoke(businessListener)
            } catch (e: Exception) {
                // 业务监听器未实现该方法时忽略
            }
        } else {
            // 已展示过时仍上报 IMPRESS
            reportEvent(AdEventType.IMPRESS)
            try {
                businessListener?.javaClass?.getMethod("onAdShow")?.invoke(businessListener)
            } catch (e: Exception) {
                // 业务监听器未实现该方法时忽略
            }
        }
    }
    
    /**
     * 广告点击回调
     */
    fun onAdClicked() {
        OpLogUtil.d("OPAdLog", "横幅广告点击: $placementId")
        reportEvent(AdEventType.CLICK)
        
        try {
            businessListener?.javaClass?.getMethod("onAdClicked")?.invoke(businessListener)
        } catch (e: Exception) {
            // 业务监听器未实现该方法时忽略
        }
    }
    
    /**
     * 广告关闭回调
     */
    fun onAdClosed() {
        // Only the first close reports the duration and CLOSE and forwards onAdClosed. Later calls
        // do nothing at all.
        if (adClosed.compareAndSet(false, true)) {
            OpLogUtil.d("OPAdLog", "横幅广告关闭: $placementId")
            
            // 上报展示时长
            val showDuration = calculateShowDuration()
            val context = getOrCreateEventContext()
            AdEventReporter.reportBannerDuration(context, showDuration)
            
            reportEvent(AdEventType.CLOSE)
            
            try {
                businessListener?.javaClass?.getMethod("onAdClosed")?.invoke(businessListener)
            } catch (e: Exception) {
                // 业务监听器未实现该方法时忽略
            }
        }
    }
    
    /**
     * 广告状态回调
     */
    fun onAdStatus(code: Int, data: Any?) {
        OpLogUtil.d("OPAdLog", "横幅广告状态: code=$code, positionId=$placementId")
        
        try {
            // Int::class.java is primitive int and Any::class.java is Object, so the listener must
            // declare onAdStatus(int, Object) exactly. A version taking Integer would not be
            // found.
            businessListener?.javaClass?.getMethod(
                "onAdStatus",
                Int::class.java,
                Any::class.java
            )?.invoke(businessListener, code, data)
        } catch (e: Exception) {
            // 业务监听器未实现该方法时忽略
        }
    }
    
    /**
     * 广告错误回调
     */
    override fun onAdError(errorCode: Int, errorMsg: String) {
        // Only the first error is reported and forwarded. A timeout arriving after an earlier
        // error is dropped here.
        if (adError.compareAndSet(false, true)) {
            OpLogUtil.e("OPAdLog", "横幅广告错误: code=$errorCode, msg=$errorMsg, positionId=$placementId")
            reportEvent(AdEventType.REQUEST_FAIL, errorMsg)
            
            try {
                businessListener?.javaClass?.getMethod(
                    "onAdError",
                    Int::class.java,
                    String::class.java
                )?.invoke(businessListener, errorCode, errorMsg)
            } catch (e: Exception) {
                // 业务监听器未实现该方法时忽略
            }
        }
    }
    
    /**
     * 请求超时
     */
    override fun onCountDownOver() {
        OpLogUtil.w("OPAdLog", "请求超时: $placementId")
        // A timeout reaches the listener as error code -1 with "Request timeout" and is reported
        // as REQUEST_FAIL.
        onAdError(-1, "Request timeout")
    }
    
    /**
     * 平台广告开始请求回调
     */
    fun onPlatformAdStart(dataBean: Any?, platformType: Int) {
        OpLogUtil.d("OPAdLog", "平台广告开始请求: platformType=$platformType, positionId=$placementId")
        this.platformType = platformType
        currentDataBean = dataBean
        startCountDown()
        reportEvent(AdEventType.REQUEST)
    }
    
    /**
     * 平台广告请求成功回调
     */
    fun onPlatformAdSuccess(dataBean: Any?, platformType: Int) {
        OpLogUtil.d("OPAdLog", "平台广告请求成功: platformType=$platformType, positionId=$placementId")
        cancelCountDown()
        currentDataBean = dataBean
        reportEvent(AdEventType.REQUEST_SUCCESS)
    }
    
    /**
     * 平台广告错误回调
     */
    fun onPlatformAdError(
        dataBean: Any?,
        platformType: Int,
        errorType: Int,
        errorCode: Int,
        errorMsg: String
    ) {
        OpLogUtil.e("OPAdLog", "平台广告错误: platformType=$platformType, errorType=$errorType, code=$errorCode, msg=$errorMsg, positionId=$placementId")
        currentDataBean = dataBean
        // errorType 1 maps to REQUEST_FAIL and any other value, such as 2, maps to SHOW_FAIL. This
        // path neither sets adError nor calls the business listener.
        val eventType = if (errorType == 1) AdEventType.REQUEST_FAIL else AdEventType.SHOW_FAIL
        reportEvent(eventType, errorMsg)
    }
    
    /**
     * 通知广告收益
     */
    fun notifyAdRevenue(dataBean: Any?) {
        currentDataBean = dataBean
        reportEvent(AdEventType.REVENUE_SUCCESS)
    }
}
