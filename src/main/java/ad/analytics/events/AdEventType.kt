/*
 * Lists the ad event kinds used in reports. Each companion name returns the very same enum
 * constant, so an alias compares equal to its target, has the same name and ordinal, and adds no
 * entry to values().
 */
package ad.analytics.events

/**
 * 广告事件类型（BaseProxyListener.reportEvent 按此上报）；伴生对象中为代理层使用的同义名称
 */
enum class AdEventType {
    AD_REQUEST,
    AD_FILL,
    AD_FILL_ERROR,
    AD_SHOW,
    AD_SHOW_ERROR,
    AD_CLICK,
    AD_CLOSE,
    AD_IS_READY,
    AD_REVENUE,
    AD_VALIDATE_SUCCESS,
    AD_VALIDATE_FAILED,
    AD_REWARDED_CALLBACK,
    AD_MEDIATION_CALLBACK,
    AD_APPHARBR_CACHE_REMOVE;

    companion object {
        val REQUEST = AD_REQUEST
        /**
         * The two request outcomes are the fill events, so REQUEST_SUCCESS and AD_FILL are
         * interchangeable.
         */
        val REQUEST_SUCCESS = AD_FILL
        val REQUEST_FAIL = AD_FILL_ERROR
        val IMPRESS = AD_SHOW
        val SHOW_FAIL = AD_SHOW_ERROR
        val CLICK = AD_CLICK
        val CLOSE = AD_CLOSE
        val IS_READY = AD_IS_READY
        val REVENUE_SUCCESS = AD_REVENUE
        val INTERCEPT = AD_APPHARBR_CACHE_REMOVE
        // 激励视频：开始播放即展示回调，奖励验证即奖励回调，播放完毕无需处理
        val VIDEO_START = AD_REWARDED_CALLBACK
        val VIDEO_CONDUCT = AD_MEDIATION_CALLBACK
        val VIDEO_END = AD_VALIDATE_SUCCESS
    }
}
