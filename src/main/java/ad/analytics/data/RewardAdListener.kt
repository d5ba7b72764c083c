/*
 * Bridges the MAX rewarded-ad callbacks to the MaxRewardAd wrapper, which forwards each event to
 * the optional proxy listener. Each callback logs and then notifies the wrapper. Load success,
 * load failure and display failure also send a platform report, and both failure reports carry an
 * AppHarbr state string, or "-1" when AppHarbr is disabled. A load failure also clears the pending
 * external cache request and starts the wrapper's auto-cache retry.
 */
package ad.analytics.data

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdWaterfallInfo
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.game.opsdk.ad.appharbr.AppHarbrManager
import com.game.opsdk.ad.cache.AdCacheManager
import com.game.opsdk.ad.core.AdType
import com.game.opsdk.ad.provider.max.MaxRewardAd
import com.game.opsdk.ad.proxy.RewardVideoProxyListener
import com.game.opsdk.utils.log.OpLogUtil

/**
 * 激励视频广告监听器
 * 处理激励视频广告的各种回调事件
 */
internal class RewardAdListener(
    private val rewardAd: MaxRewardAd,
    private val proxyListener: RewardVideoProxyListener?,
    private val zoneId: String
) : MaxRewardedAdListener {

    override fun onAdClicked(ad: MaxAd) {
        OpLogUtil.d(TAG, "激励视频已点击: zoneId=$zoneId")
        rewardAd.notifyVideoClick(proxyListener)
    }

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        // Logs the ad's own unit ID under the zoneId label, unlike the other callbacks, which log
        // the constructor's zoneId.
        OpLogUtil.e(TAG, "激励视频展示失败: zoneId=${ad.adUnitId}, 错误: ${error.message}")
        // Passes the ad with 2, 2, where the load-failure report below passes null with 2, 1.
        rewardAd.notifyPlatformAdError(
            proxyListener, ad, 2, 2,
            error.code,
            error.message ?: "Unknown error",
            state = if(rewardAd.getIsAppHarBrEnabled()) AppHarbrManager
                .getMaxRewardedAppHarBrState(rewardAd.maxRewardedAd) else "-1"
        )
    }

    override fun onAdDisplayed(ad: MaxAd) {
        OpLogUtil.d(TAG, "激励视频已展示: zoneId=$zoneId")
        // Computed once and handed to notifyAdShow. It is "-1" whenever AppHarbr is disabled for
        // this wrapper.
        val state = if(rewardAd.getIsAppHarBrEnabled()) AppHarbrManager
            .getMaxRewardedAppHarBrState(rewardAd.maxRewardedAd) else "-1"
        OpLogUtil.d(TAG,"state = $state")
        rewardAd.notifyAdShow(proxyListener,state)
    }

    override fun onAdHidden(ad: MaxAd) {
        OpLogUtil.d(TAG, "激励视频已隐藏: zoneId=$zoneId")

        // 通知关闭
        rewardAd.notifyAdClose(proxyListener)
    }

    /**
     * Runs in this order: platform error report, error notice to the proxy, clearing the external
     * request for this unit, then the auto-cache retry.
     */
    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        OpLogUtil.e(
            TAG,
            "激励视频加载失败: zoneId=$adUnitId, 错误码=${error.code}, 错误信息: ${error.message}"
        )
        // Waterfall details are logged only when MAX supplies them. Each mediated network's
        // latency, credentials and error is logged as its own entry.
        val waterfall: MaxAdWaterfallInfo? = error.waterfall
        if (waterfall != null) {
            OpLogUtil.d(
                TAG,
                "瀑布流名称: ${waterfall.name}, 测试名称: ${waterfall.testName}"
            )
            OpLogUtil.d(
                TAG,
                "瀑布流延迟: ${waterfall.latencyMillis} 毫秒"
            )
            for (info in waterfall.networkResponses) {
                OpLogUtil.d(
                    TAG,
                    "网络 -> ${info.mediatedNetwork}\n" +
                            "  延迟: ${info.latencyMillis}毫秒\n" +
                            "  凭证: ${info.credentials}\n" +
                            "  错误: ${info.error}"
                )
            }
        }
        val state = if(rewardAd.getIsAppHarBrEnabled()) AppHarbrManager
            .getMaxRewardedAppHarBrState(rewardAd.maxRewardedAd) else "-1"

        // 上报平台广告加载失败事件
        rewardAd.notifyPlatformAdError(
            proxyListener, null, 2, 1,
            error.code, error.message ?: "Unknown error", state = state
        )
        rewardAd.notifyAdError(proxyListener,error.code,error.message ?: "Unknown error")
        // Clears by the callback's adUnitId, while onAdLoaded clears by zoneId.
        AdCacheManager.clearExternalRequest(adUnitId, AdType.REWARDED)
        // 处理自动缓存重试
        rewardAd.handleAutoCacheRetryForReward(adUnitId)
    }

    override fun onAdLoaded(ad: MaxAd) {
        OpLogUtil.d(TAG, "激励视频加载成功: zoneId=$zoneId")
        OpLogUtil.d(
            TAG,
            "激励视频加载详情:\n" +
                    "  价格 -> ${ad.revenue}\n" +
                    "  Max广告位: ${ad.adUnitId}\n" +
                    "  二级广告位: ${ad.creativeId}\n" +
                    "  网络名称: ${ad.networkName}\n"
        )
        // Stores the loaded ad's revenue as the wrapper's eCPM before the success report and the
        // load notice.
        rewardAd.ecpmValue = ad.revenue
        rewardAd.notifyPlatformAdSuccess(proxyListener, ad, 2)
        AdCacheManager.clearExternalRequest(zoneId,AdType.REWARDED)
        // Resets the wrapper's retry counter after a successful load.
        rewardAd.retryAttempt = 0
        rewardAd.notifyAdLoad(proxyListener)
    }

    override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
        OpLogUtil.d(TAG, "用户获得奖励: ${reward.getAmount()} ${reward.label}, zoneId=${ad.adUnitId}")

        // 通知奖励验证
        rewardAd.notifyRewardVerify(proxyListener, ad, true)
    }

    private companion object {
        private const val TAG = "OPAdLog"
    }
}
