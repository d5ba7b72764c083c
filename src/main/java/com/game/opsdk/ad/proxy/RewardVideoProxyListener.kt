/*
 * Handles a rewarded video's callbacks in the same way as the interstitial listener. Each call
 * logs, starts or cancels the inherited countdown, reports analytics events through reportEvent,
 * and forwards selected calls to businessListener by reflection, ignoring any method the listener
 * lacks. A show reports both IMPRESS and VIDEO_START, reward verification reports VIDEO_CONDUCT,
 * and completion reports VIDEO_END. Show, close and error pass through the adShown, adClosed and
 * adError flags, so each one reports and forwards once per instance. Timeouts enter through
 * onCountDownOver and take the error path.
 */
package com.game.opsdk.ad.proxy

import ad.analytics.events.AdEventType
import com.game.opsdk.ad.core.AdType
import com.game.opsdk.utils.log.OpLogUtil

/**
 * 激励视频广告代理监听器
 *
 * 继承自[BaseProxyListener]，在回调时统一封装超时检测、事件上报与状态控制逻辑，
 * 再通过反射转发至外部 [businessListener]。
 */
open class RewardVideoProxyListener(positionId: String, businessListener: Any?) : BaseProxyListener(AdType.REWARDED, positionId, businessListener)  {

    /**
     * Cancels the timeout only; no event is reported for a load.
     */
    override fun onAdLoad() {
        OpLogUtil.d("OPAdLog", "激励视频广告加载: $placementId")
        // 请求成功，取消超时检测
        cancelCountDown()
        businessListener?.let {
            try {
                // 通过反射动态调用业务监听器的同名方法
                it.javaClass.getMethod("onAdLoad").invoke(it)
            }catch (e: Exception){
                // 方法不存在，忽略
            }
        }
    }

    fun onAdReady(isReady: Boolean = true) {
        OpLogUtil.d("OPAdLog", "激励视频广告已就绪: $placementId, ready=$isReady")
        // 广告上报
        reportEvent(AdEventType.IS_READY, if (isReady) "ready" else "not_ready")
    }

    /**
     * A null state is reported as "-1". Only the first call reports IMPRESS and VIDEO_START and
     * forwards onAdShow; later calls do nothing.
     */
    fun onAdShow(state: String?) {
        // 使用 CAS 防止 shown 事件重复上报
        if (adShown.compareAndSet(false, true)) {
            OpLogUtil.d("OPAdLog", "激励视频展示: $placementId")
            // 上报展示事件
            reportEvent(AdEventType.IMPRESS, state = state ?: "-1")
            // 上报素材开始播放
            reportEvent(AdEventType.VIDEO_START)
            OpLogUtil.d("OPAdLog", "激励视频状态: businessListener=${businessListener}")
            businessListener?.let {
                // Here a failed lookup, or an exception thrown by the listener's onAdShow, is
                // logged at error level; the other forwards in this class drop it silently.
                try {
                    OpLogUtil.d("OPAdLog", "激励视频状态: listener=$it")
                    // 通过反射动态调用业务监听器的同名方法
                    it.javaClass.getMethod("onAdShow").invoke(it)
                }catch (e: Exception){
                    // 方法不存在，忽略
                    OpLogUtil.e("OPAdLog", "激励视频状态方法不存在 : e=$e")
                }
            }
        }
    }

    /**
     * VIDEO_CONDUCT is reported whether verify is true or false. The flag itself is only passed on
     * to onRewardVerify, which must take a primitive boolean.
     */
    fun onRewardVerify(data: Any?, verify: Boolean) {
        OpLogUtil.d("OPAdLog", "激励视频奖励验证: verify=$verify, positionId=$placementId")
        currentDataBean = data
        // 上报奖励事件
        reportEvent(AdEventType.VIDEO_CONDUCT)

        businessListener?.let {
            try {
                // 通过反射动态调用业务监听器的同名方法
                it.javaClass.getMethod("onRewardVerify", Boolean::class.java).invoke(it, verify)
            }catch (e: Exception){
                // 方法不存在，忽略
            }
        }
    }

    /**
     * 视频缓存成功时触发
     */
    open fun onVideoCached() {
        // Caching reports nothing and is only forwarded; the method is open, so a subclass may
        // replace it.
        OpLogUtil.d("OPAdLog", "激励视频缓存: $placementId")
        businessListener?.let {
            try {
                // 通过反射动态调用业务监听器的同名方法
                it.javaClass.getMethod("onVideoCached").invoke(it)
            }catch (e: Exception){
                // 方法不存在，忽略
            }
        }
    }

    /**
     * 视频播放完成时触发
     */
    fun onVideoComplete() {
        // Not guarded by a flag, so each call reports VIDEO_END and forwards onVideoComplete
        // again.
        OpLogUtil.d("OPAdLog", "激励视频播放完成: $placementId")
        // 上报素材播放完毕事件
        reportEvent(AdEventType.VIDEO_END)
        businessListener?.let {
            try {
                // 通过反射动态调用业务监听器的同名方法
                it.javaClass.getMethod("onVideoComplete").invoke(it)
            }catch (e: Exception){
                // 方法不存在，忽略
            }
        }
    }

    /**
     * Looks up onAdClick, while the interstitial listener forwards onAdClicked. A listener class
     * that should receive clicks from both ad types must declare both names.
     */
    fun onAdVideoClick(){
        OpLogUtil.d("OPAdLog", "激励视频点击: $placementId")
        // 上报广告点击事件
        reportEvent(AdEventType.CLICK)
        businessListener?.let {
            try {
                // 通过反射动态调用业务监听器的同名方法
                it.javaClass.getMethod("onAdClick").invoke(it)
            }catch (e: Exception){
                // 方法不存在，忽略
            }
        }
    }

    fun onAdIntercept(data: Any?, state: String) {
        // state goes into the INTERCEPT report; nothing is forwarded.
        currentDataBean = data
        OpLogUtil.d("OPAdLog", "激励视频被拦截: $placementId")
        // 上报被拦截事件
        reportEvent(AdEventType.INTERCEPT, state = state)
    }

    /**
     * The status is forwarded only, never reported; the target must declare (int, Object).
     */
    fun onAdStatus(code: Int, data: Any?) {
        OpLogUtil.d("OPAdLog", "激励视频状态: code=$code, positionId=$placementId")
        businessListener?.let {
            try {
                // 通过反射动态调用业务监听器的同名方法
                it.javaClass.getMethod("onAdStatus", Int::class.java, Any::class.java).invoke(it, code, data)
            }catch (e: Exception){
                // 方法不存在，忽略
            }
        }
    }

    fun onAdRevenue(dataBean: Any?) {
        currentDataBean = dataBean
        OpLogUtil.d("OPAdLog", "激励广告收入上报:")
        // 上报收益事件
        reportEvent(AdEventType.REVENUE_SUCCESS)
    }

    /**
     * 平台广告开始请求时触发
     */
    fun onPlatformAdStart(dataBean: Any?, platformType: Int){
        // This is the only place that starts the countdown. If onPlatformAdSuccess or onAdLoad
        // does not follow in time, onCountDownOver raises an error.
        OpLogUtil.d("OPAdLog", "平台广告开始请求: platformType=$platformType, positionId=$placementId")
        // 记录平台类型
        super.platformType = platformType
        currentDataBean = dataBean
        // 启动超时检测倒计时
        startCountDown()
        // 上报广告开始请求事件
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
     * errorType 1 reports REQUEST_FAIL and forwards nothing. Any other value, e.g. 3 with code 7,
     * reports SHOW_FAIL and calls onAdDisplayFailed(7, errorMsg). Neither path cancels the
     * countdown or sets adError.
     */
    fun onPlatformAdError(dataBean: Any?, platformType: Int, errorType: Int, errorCode: Int, errorMsg: String, state: String) {
        OpLogUtil.e("OPAdLog", "平台广告错误: platformType=$platformType, errorType=$errorType, code=$errorCode, msg=$errorMsg, positionId=$placementId")
        currentDataBean = dataBean
        // 上报广告请求失败事件
        reportEvent(if (errorType == 1) AdEventType.REQUEST_FAIL else AdEventType.SHOW_FAIL, errorMsg, state)

        if (errorType != 1) {
            businessListener?.let {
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
     * 广告错误时触发，使用 CAS 防止重复上报
     */
    override fun onAdError(errorCode: Int, errorMsg: String) {
        // 使用 CAS 防止 error 事件重复上报
        if (adError.compareAndSet(false, true)) {
            OpLogUtil.e("OPAdLog", "激励视频错误: code=$errorCode, msg=$errorMsg, positionId=$placementId")
            // 上报广告错误事件
            reportEvent(AdEventType.REQUEST_FAIL, errorMsg)
            // Once adError is set, later errors are dropped, so a timeout after a real failure is
            // not reported again.
            businessListener?.let {
                try {
                    it.javaClass.getMethod("onAdError", Int::class.java, String::class.java).invoke(it, errorCode, errorMsg)
                }catch (e: Exception){
                    // 方法不存在，忽略
                }
            }
        }
    }

    /**
     * Forwards onAdClose, while the interstitial listener forwards onAdClosed. After the first
     * call adClosed stays set and repeat calls are ignored.
     */
    fun onAdClose() {
        // 使用 CAS 防止 closed 事件重复上报
        if (adClosed.compareAndSet(false, true)) {
            OpLogUtil.d("OPAdLog", "激励视频关闭: $placementId")
            // 上报关闭事件
            reportEvent(AdEventType.CLOSE)
            businessListener?.let {
                try {
                    // 通过反射动态调用业务监听器的同名方法
                    it.javaClass.getMethod("onAdClose").invoke(it)
                }catch (e: Exception){
                    // 方法不存在，忽略
                }
            }
        }
    }

    /**
     * The timeout arrives as code -1 and reaches the listener only if no earlier error has set
     * adError.
     */
    override fun onCountDownOver() {
        OpLogUtil.w("OPAdLog", "请求超时: $placementId")
        // 请求超时，触发全局错误回调
        onAdError(-1, "Request timeout")
    }
}
