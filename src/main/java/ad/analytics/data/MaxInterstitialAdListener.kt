/*
 * Handles MAX interstitial callbacks for one zone and forwards each event through the owning
 * MaxInterstitialAd to the optional proxy listener. Both load outcomes clear the zone's external
 * request in AdCacheManager so that a new request can proceed. Success also resets the retry
 * counter and stores revenue as the eCPM, while failure hands off to the auto-cache retry logic.
 * Load-failure, display-failure and displayed reports carry an AppHarbr state, read from the
 * wrapped MAX ad when AppHarbr is enabled and "-1" otherwise.
 */
package ad.analytics.data

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.game.opsdk.ad.appharbr.AppHarbrManager
import com.game.opsdk.ad.cache.AdCacheManager
import com.game.opsdk.ad.core.AdType
import com.game.opsdk.ad.provider.max.MaxInterstitialAd
import com.game.opsdk.ad.proxy.InterstitialProxyListener
import com.game.opsdk.utils.log.OpLogUtil

/**
 * MAX插屏广告监听器
 *
 * 处理插屏广告的各种生命周期回调，包括加载、展示、点击、关闭和错误处理。
 * 负责监听广告状态变化并处理相应的业务逻辑。
 *
 * @param interstitialAd 插屏广告实例
 * @param proxyListener 代理监听器，用于向开发者传递回调
 * @param zoneId 广告单元ID
 */
internal class MaxInterstitialAdListener(
    private val interstitialAd: MaxInterstitialAd,
    private val proxyListener: InterstitialProxyListener?,
    private val zoneId: String
) : MaxAdListener {

    /**
     * 广告加载成功回调
     *
     * 当插屏广告加载完成时调用。
     *
     * @param ad 加载的广告对象
     */
    override fun onAdLoaded(ad: MaxAd) {
        OpLogUtil.d("OPAdLog", "插屏广告加载成功: zoneId=$zoneId")
        OpLogUtil
            .d(
                "OPAdLog",
                "插屏广告加载详情:\n" +
                        "  价格 -> ${ad.revenue}\n" +
                        "  Max广告位: ${ad.adUnitId}\n" +
                        "  二级广告位: ${ad.creativeId}\n" +
                        "  网络名称: ${ad.networkName}\n"
            )
        // Revenue is stored before any notification, so listeners that read ecpmValue see this
        // ad's price.
        interstitialAd.ecpmValue = ad.revenue

        // 通知代理监听器加载成功（先上报平台事件，再通知业务层）
        interstitialAd.notifyPlatformAdSuccess(
            proxyListener = proxyListener,
            dataBean = ad,
            platformType = 2
        )

        // 清除外部请求列表，以便新的请求可以继续
        AdCacheManager.clearExternalRequest(zoneId, AdType.INTERSTITIAL)

        // 重置重试次数
        interstitialAd.retryAttempt = 0

        // Sent last, after the cache entry is cleared and retryAttempt is reset to 0, so a
        // listener that requests another load from this callback sees that cleared state.
        interstitialAd.notifyAdLoad(proxyListener)
    }

    /**
     * 广告加载失败回调
     *
     * 当插屏广告加载失败时调用。
     *
     * @param adUnitId 广告单元ID
     * @param error 错误信息
     */
    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        // Unlike the success path, the log and the cache clear both use the adUnitId that MAX
        // passes in, not the constructor's zoneId.
        OpLogUtil.e(
            "OPAdLog",
            "插屏广告加载失败: zoneId=$adUnitId, 错误码=${error.code}, 错误信息: ${error.message}"
        )
        error.waterfall?.let { waterfall ->
            OpLogUtil.d(
                "OPAdLog",
                "瀑布流名称: ${waterfall.name}, 测试名称: ${waterfall.testName}"
            )
            OpLogUtil.d(
                "OPAdLog",
                "瀑布流延迟: ${waterfall.latencyMillis} 毫秒"
            )
            // Each network response in the waterfall is logged with its adapter, latency,
            // credentials and error.
            waterfall.networkResponses.forEach { networkResponse ->
                val adapterClassName = networkResponse.mediatedNetwork
                val requestLatencyMillis = networkResponse.latencyMillis
                val credentialsBundle = networkResponse.credentials
                val adLoadState = networkResponse.error
                OpLogUtil.d(
                    "OPAdLog",
                    "网络 -> $adapterClassName\n  " +
                            "延迟: ${requestLatencyMillis}毫秒\n  " +
                            "凭证: $credentialsBundle\n  " +
                            "错误: $adLoadState"
                )
            }
        }

        // 检查 AppHarbr 状态
        val appHarbrState = if (interstitialAd.getIsAppHarBrEnabled()) {
            AppHarbrManager.getMaxInterstitialAppHarBrState(interstitialAd.maxInterstitialAd)
        } else {
            "-1"
        }

        // 首先通知代理监听器加载失败（先上报平台事件，再通知业务层）
        interstitialAd.notifyPlatformAdError(
            proxyListener = proxyListener,
            dataBean = null,
            platformType = 2,
            errorType = 1,
            errorCode = error.code,
            errorMsg = error.message ?: "Unknown error",
            state = appHarbrState
        )
        // Runs after the platform report (errorType 1, null dataBean since no ad loaded) and
        // before the cache clear and retry, so listeners hear of the failure before any retry
        // starts.
        interstitialAd.notifyAdError(
            proxyListener = proxyListener,
            errorCode = error.code,
            errorMsg = error.message ?: "Unknown error"
        )

        // 清除外部请求列表
        AdCacheManager.clearExternalRequest(adUnitId, AdType.INTERSTITIAL)

        // 处理自动缓存的重试逻辑
        interstitialAd.handleAutoCacheRetryForInterstitial(adUnitId)
    }

    /**
     * 广告展示失败回调
     *
     * 当插屏广告展示失败时调用。
     *
     * @param ad 广告对象
     * @param error 错误信息
     */
    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        // Display failures report errorType 2 with the failed ad as dataBean and make no
        // notifyAdError call.
        OpLogUtil.e(
            "OPAdLog",
            "插屏广告展示失败: zoneId=${ad.adUnitId}, 错误: ${error.message}"
        )

        // 检查 AppHarbr 状态
        val appHarbrState = if (interstitialAd.getIsAppHarBrEnabled()) {
            AppHarbrManager.getMaxInterstitialAppHarBrState(interstitialAd.maxInterstitialAd)
        } else {
            "-1"
        }

        // 上报展示失败的平台事件
        interstitialAd.notifyPlatformAdError(
            proxyListener = proxyListener,
            dataBean = ad,
            platformType = 2,
            errorType = 2,
            errorCode = error.code,
            errorMsg = error.message ?: "Unknown error",
            state = appHarbrState
        )
    }

    /**
     * 广告展示回调
     *
     * 当插屏广告展示时调用。
     *
     * @param ad 广告对象
     */
    override fun onAdDisplayed(ad: MaxAd) {
        OpLogUtil.d("OPAdLog", "插屏广告已展示: zoneId=$zoneId")

        // 检查 AppHarbr 状态
        val appHarbrState = if (interstitialAd.getIsAppHarBrEnabled()) {
            AppHarbrManager.getMaxInterstitialAppHarBrState(interstitialAd.maxInterstitialAd)
        } else {
            "-1"
        }

        // 通知代理监听器展示成功
        interstitialAd.notifyAdShow(
            proxyListener = proxyListener,
            state = appHarbrState
        )
    }

    /**
     * 广告点击回调
     *
     * 当插屏广告被点击时调用。
     *
     * @param ad 广告对象
     */
    override fun onAdClicked(ad: MaxAd) {
        OpLogUtil.d("OPAdLog", "插屏广告已点击: zoneId=$zoneId")

        // 通知代理监听器点击
        interstitialAd.notifyAdClick(proxyListener)
    }

    /**
     * 广告隐藏回调
     *
     * 当插屏广告隐藏（关闭）时调用。
     *
     * @param ad 广告对象
     */
    override fun onAdHidden(ad: MaxAd) {
        // Closing only notifies the listener, and this callback takes no reload or cache action.
        OpLogUtil.d("OPAdLog", "插屏广告已隐藏: zoneId=$zoneId")

        // 通知代理监听器关闭
        interstitialAd.notifyAdClose(proxyListener)
    }
}
