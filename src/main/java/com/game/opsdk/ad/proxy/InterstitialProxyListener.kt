/*
 * Wraps an interstitial ad's callbacks. Each call logs, may start or cancel the inherited timeout
 * countdown, reports an analytics event through reportEvent, and for some callbacks forwards the
 * call by reflection to businessListener, which can be any object. The expected order starts with
 * onPlatformAdStart, which starts the countdown and reports REQUEST. Then onPlatformAdSuccess or
 * onAdLoad cancels it, and show, click and close events follow. If the countdown runs out first,
 * onCountDownOver enters onAdError, and the adShown, adClosed and adError flags make show, close
 * and error report at most once per instance.
 */
package com.game.opsdk.ad.proxy

import ad.analytics.events.AdEventType
import com.game.opsdk.ad.core.AdType
import com.game.opsdk.utils.log.OpLogUtil

/**
 * 插屏广告代理监听器
 *
 * 继承自[BaseProxyListener]，在回调前统一调用超时检测、事件上报与状态控制逻辑，
 * 再通过反射将回调转发至外部传入的 [businessListener]。
 */
open class InterstitialProxyListener(positionId: String, businessListener: Any?) : BaseProxyListener(AdType.INTERSTITIAL, positionId, businessListener) {

    /**
     * Cancels the timeout but reports no event; the load is only forwarded to the business
     * listener.
     */
    override fun onAdLoad() {
        OpLogUtil.d("OPAdLog", "插屏广告加载: $placementId")
        // 请求成功，取消超时检测
        cancelCountDown()

        businessListener?.let {
            // getMethod finds only public methods, inherited ones included, with exactly these
            // parameter types. If the listener lacks the method, or the method throws (arriving
            // wrapped in InvocationTargetException), the exception is swallowed and the callback
            // is dropped.
            try {
                // 通过反射动态调用业务监听器的同名方法
                it.javaClass.getMethod("onAdLoad").invoke(it)
            }catch (e: Exception){
                // 方法不存在，忽略
            }
        }
    }

    /**
     * Only reports IS_READY with "ready" or "not_ready" and forwards nothing; a call with no
     * argument reports ready.
     */
    fun onAdReady(isReady: Boolean = true) {
        OpLogUtil.d("OPAdLog", "插屏广告已就绪: $placementId, ready=$isReady")
        // 广告上报
        reportEvent(AdEventType.IS_READY, if (isReady) "ready" else "not_ready")
    }

    /**
     * The first call sets adClosed, reports CLOSE and forwards onAdClosed; every later call on
     * this instance does nothing.
     */
    fun onAdClosed() {
        // 使用 CAS 防止 closed 事件重复上报
        if (adClosed.compareAndSet(false, true)) {
            OpLogUtil.d("OPAdLog", "插屏广告关闭: $placementId")
            // 上报关闭事件
            reportEvent(AdEventType.CLOSE)

            businessListener?.let {
                try {
                    // 通过反射动态调用业务监听器的同名方法
                    it.javaClass.getMethod("onAdClosed").invoke(it)
                }catch (e: Exception){
                    // 方法不存在，忽略
                }
            }
        }
    }

    /**
     * Clicks are not guarded by a flag, so each call reports CLICK and forwards onAdClicked again.
     */
    fun onAdClicked() {
        OpLogUtil.d("OPAdLog", "插屏广告点击: $placementId")
        // 广告上报
        reportEvent(AdEventType.CLICK)

        businessListener?.let {
            try {
                // 通过反射动态调用业务监听器的同名方法
                it.javaClass.getMethod("onAdClicked").invoke(it)
            }catch (e: Exception){
                // 方法不存在，忽略
            }
        }
    }

    fun onAdRevenue(dataBean: Any?) {
        // The data bean is stored before reportEvent runs; revenue is reported but never forwarded
        // to the business listener.
        currentDataBean = dataBean
        OpLogUtil.d("OPAdLog", "插屏广告收入上报:")
        // 上报收益事件
        reportEvent(AdEventType.REVENUE_SUCCESS)
    }

    fun onAdIntercept(data: Any?, state: String) {
        currentDataBean = data
        OpLogUtil.d("OPAdLog", "插屏被拦截: $placementId")
        // 上报被拦截事件
        reportEvent(AdEventType.INTERCEPT, state = state)
    }

    /**
     * This is the only place in this class that starts the countdown; unless onPlatformAdSuccess
     * or onAdLoad cancels it, onCountDownOver fires.
     */
    fun onPlatformAdStart(dataBean: Any?, platformType: Int){
        OpLogUtil.d("OPAdLog", "平台广告开始请求: platformType=$platformType, positionId=$placementId")
        super.platformType = platformType
        currentDataBean = dataBean
        // 启动超时检测倒计时
        startCountDown()
        reportEvent(AdEventType.REQUEST)
    }

    /**
     * 平台广告成功时触发
     */
    fun onPlatformAdSuccess(dataBean: Any?, platformType: Int){
        OpLogUtil.d("OPAdLog", "平台广告请求成功: platformType=$platformType, positionId=$placementId")
        // 取消超时检测
        cancelCountDown()
        currentDataBean = dataBean
        // 上报广告请求成功事件
        reportEvent(AdEventType.REQUEST_SUCCESS)
    }

    /**
     * errorType 1 reports REQUEST_FAIL and forwards nothing. Any other value, e.g. errorType 2
     * with code 5, reports SHOW_FAIL and forwards onAdDisplayFailed(5, errorMsg). Neither path
     * cancels the countdown or sets adError.
     */
    fun onPlatformAdError(dataBean: Any?, platformType: Int, errorType: Int, errorCode: Int, errorMsg: String, state: String) {
        OpLogUtil.e("OPAdLog", "平台广告错误: platformType=$platformType, errorType=$errorType, code=$errorCode, msg=$errorMsg, positionId=$placementId")
        currentDataBean = dataBean
        // 上报广告请求失败事件
        reportEvent(if (errorType == 1) AdEventType.REQUEST_FAIL else AdEventType.SHOW_FAIL, errorMsg, state)

        if (errorType != 1) {
            businessListener?.let {
                // Int::class.java is the primitive int, so the listener must declare (int,
                // String); a parameter declared as Integer would not match.
                try {
                    // 通过反射动态调用业务监听器的同名方法
                     it.javaClass.getMethod("onAdDisplayFailed", Int::class.java, String::class.java).invoke(it, errorCode, errorMsg)
                }catch (e: Exception){
                    // 方法不存在，忽略
                }
            }
        }
    }

    /**
     * 广告显示时触发，使用 CAS 防止重复上报
     */
    fun onAdShow(state: String) {
        // 使用 CAS 防止 shown 事件重复上报
        if (adShown.compareAndSet(false, true)) {
            OpLogUtil.d("OPAdLog", "插屏广告展示: $placementId")
            // 上报展示事件
            reportEvent(AdEventType.IMPRESS, state = state)
            businessListener?.let {
                try {
                    // 通过反射动态调用业务监听器的同名方法
                    it.javaClass.getMethod("onAdShow").invoke(it)
                }catch (e: Exception){
                    // 方法不存在，忽略
                }
            }
        }
    }

    fun onAdStatus(code: Int , data: Any?) {
        OpLogUtil.d("OPAdLog", "插屏广告状态: code=$code, positionId=$placementId")
        businessListener?.let {
            try {
                // 通过反射动态调用业务监听器的同名方法
                it.javaClass.getMethod("onAdStatus", Int::class.java, Any::class.java).invoke(it, code, data)
            }catch (e: Exception){
                // 方法不存在，忽略
            }
        }
    }

    /**
     * Once adError is set, later errors are neither reported nor forwarded, including a timeout
     * that follows a real failure.
     */
    override fun onAdError(errorCode: Int, errorMsg: String) {
        // 使用 CAS 防止 error 事件重复上报
        if (adError.compareAndSet(false, true)) {
            OpLogUtil.e("OPAdLog", "插屏广告错误: code=$errorCode, msg=$errorMsg, positionId=$placementId")
            // 上报错误事件
            reportEvent(AdEventType.REQUEST_FAIL, errorMsg)

            businessListener?.let {
                try {
                    // 通过反射动态调用业务监听器的同名方法
                    it.javaClass.getMethod("onAdError", Int::class.java, String::class.java).invoke(it, errorCode, errorMsg)
                }catch (e: Exception){
                    // 方法不存在，忽略
                }
            }
        }
    }

    /**
     * The timeout reaches the listener as onAdError(-1, "Request timeout") only if no earlier
     * error has set adError.
     */
    override fun onCountDownOver() {
        OpLogUtil.w("OPAdLog", "请求超时: $placementId")
        // 请求超时，触发全局错误回调
        onAdError(-1, "Request timeout")
    }
}
