/*
 * Receives MAX banner view callbacks for one zone and forwards them to the owning MaxBannerAd,
 * which relays click, close, load, show and error events to the optional proxy listener. A
 * successful load stores revenue as the eCPM, reports a platform success, then signals load
 * followed by show. A failed load logs the mediation waterfall, reports a platform error, then a
 * business error. A display failure only reports a platform error, while displayed, expanded and
 * collapsed only log.
 */
package ad.analytics.data

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.game.opsdk.ad.provider.max.MaxBannerAd
import com.game.opsdk.ad.proxy.BannerProxyListener
import com.game.opsdk.utils.log.OpLogUtil

/**
 * MAX横幅广告监听器
 *
 * 使用 MaxAdViewAdListener 监听横幅广告的生命周期回调。
 */
internal class MaxBannerAdListener(
    private val zoneId: String,
    private val bannerAd: MaxBannerAd,
    private val proxyListener: BannerProxyListener? // 代理监听器，可为空
) : MaxAdViewAdListener {

    override fun onAdClicked(ad: MaxAd) {
        OpLogUtil.d("MaxBannerAd", "Banner ad clicked: zoneId=$zoneId")
        bannerAd.notifyAdClick(proxyListener)
    }

    /**
     * Nothing is forwarded on display, because the show notification is sent from onAdLoaded
     * instead.
     */
    override fun onAdDisplayed(ad: MaxAd) {
        OpLogUtil.d("MaxBannerAd", "Banner ad displayed: zoneId=$zoneId")
    }

    /**
     * errorType 2 marks display failures here, against 1 for load failures, and the failed ad is
     * passed as dataBean.
     */
    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        OpLogUtil.e(
            "MaxBannerAd",
            "Banner ad display failed: zoneId=${ad.adUnitId}, error: ${error.message}"
        )

        // 上报展示失败的平台事件
        bannerAd.notifyPlatformAdError(
            proxyListener = proxyListener,
            dataBean = ad,
            platformType = 2,
            errorType = 2,
            errorCode = error.code,
            errorMsg = error.message ?: "Unknown error"
        )
    }

    override fun onAdHidden(ad: MaxAd) {
        OpLogUtil.d("MaxBannerAd", "Banner ad hidden: zoneId=$zoneId")
        bannerAd.notifyAdClose(proxyListener)
    }

    /**
     * Load failures carry no MaxAd, so dataBean is null in the platform report below, and a
     * missing message becomes "Unknown error" in both reports.
     */
    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        OpLogUtil.e(
            "MaxBannerAd",
            "Banner ad load failed: zoneId=$adUnitId, code=${error.code}, error: ${error.message}"
        )

        // 输出详细的 Waterfall 信息
        error.waterfall?.let { waterfall ->
            OpLogUtil.d("MaxBannerAd", "Waterfall Name: ${waterfall.name}, Test Name: ${waterfall.testName}")
            OpLogUtil.d("MaxBannerAd", "Waterfall latency: ${waterfall.latencyMillis} milliseconds")

            // Each mediated network's adapter, latency, credentials and error are logged as one
            // multi-line entry.
            waterfall.networkResponses.forEach { networkResponse ->
                val adapterClassName = networkResponse.mediatedNetwork
                val requestLatencyMillis = networkResponse.latencyMillis
                val credentialsBundle = networkResponse.credentials
                val adLoadState = networkResponse.error

                OpLogUtil.d(
                    "MaxBannerAd",
                    "Network -> $adapterClassName\n  latency: ${requestLatencyMillis}ms\n  " +
                        "credentials: $credentialsBundle\n  error: $adLoadState"
                )
            }
        }

        // 通知代理监听器加载失败（先上报平台事件，再通知业务层）
        bannerAd.notifyPlatformAdError(
            proxyListener = proxyListener,
            dataBean = null,
            platformType = 2,
            errorType = 1,
            errorCode = error.code,
            errorMsg = error.message ?: "Unknown error"
        )
        // Runs after the platform report, so the platform event always goes out before the
        // business-level error callback.
        bannerAd.notifyAdError(
            proxyListener = proxyListener,
            errorCode = error.code,
            errorMsg = error.message ?: "Unknown error"
        )
    }

    override fun onAdExpanded(ad: MaxAd) {
        OpLogUtil.d("MaxBannerAd", "Banner ad expanded: zoneId=${ad.adUnitId}")
    }

    override fun onAdCollapsed(ad: MaxAd) {
        OpLogUtil.d("MaxBannerAd", "Banner ad collapsed: zoneId=${ad.adUnitId}")
    }

    /**
     * Revenue is stored on bannerAd before any notification, so listeners reacting to the load can
     * already read this ad's eCPM.
     */
    override fun onAdLoaded(ad: MaxAd) {
        OpLogUtil.d("MaxBannerAd", "Banner ad loaded: zoneId=$zoneId")
        OpLogUtil
            .d(
                "MaxBannerAd",
                "Banner ad loaded details:\n" +
                        "  价格 -> ${ad.revenue}\n" +
                        "  Max广告位: ${ad.adUnitId}\n" +
                        "  二级广告位: ${ad.creativeId}\n" +
                        "  dspId: ${ad.dspId}\n"
            )
        // 设置 eCPM 值
        bannerAd.ecpmValue = ad.revenue
        // 通知代理监听器加载成功（先上报平台事件，再通知业务层）
        bannerAd.notifyPlatformAdSuccess(
            proxyListener = proxyListener,
            dataBean = ad,
            platformType = 2
        )
        // 先通知加载完成，再通知展示
        bannerAd.notifyAdLoad(proxyListener)
        // A banner counts as shown as soon as it loads, so this fires right after notifyAdLoad on
        // every successful load.
        bannerAd.notifyAdShow(proxyListener)
    }
}
