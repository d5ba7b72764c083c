/*
 * Logs each ad lifecycle callback under the OPAdLog tag and reduces the load outcome to one
 * Boolean for an optional caller callback. A failed load passes false. A successful load first
 * notifies AdCallbackHelper and then passes true. Display, click, close, revenue and reward events
 * are only logged.
 */
package app.placeholder

import com.game.opsdk.ad.core.AdError
import com.game.opsdk.ad.core.AdListener
import com.game.opsdk.ad.core.AdReward
import com.game.opsdk.ad.core.AdType
import com.game.opsdk.ad.model.AdEvent
import com.game.opsdk.ad.util.AdCallbackHelper
import com.game.opsdk.utils.log.OpLogUtil

/**
 * The callback may be null, in which case load outcomes are logged but not reported.
 */
class AdEventForwarder(
    private val callback: ((Boolean) -> Unit)?
) : AdListener {
    override fun onAdClicked(adType: AdType, adUnitId: String, network: String?) {
        OpLogUtil.d("OPAdLog", "广告已点击: $adType, unitId: $adUnitId, network: $network")
    }

    override fun onAdClosed(adType: AdType, adUnitId: String, network: String?) {
        OpLogUtil.d("OPAdLog", "广告已关闭: $adType, unitId: $adUnitId, network: $network")
    }

    override fun onAdDisplayFailed(adType: AdType, adUnitId: String, error: AdError) {
        // Display failures never reach the callback; only load results do.
        OpLogUtil.e("OPAdLog", "广告展示失败: $adType, unitId: $adUnitId, 错误: ${error.message}")
    }

    override fun onAdDisplayed(adType: AdType, adUnitId: String, network: String?) {
        OpLogUtil.d("OPAdLog", "广告已展示: $adType, unitId: $adUnitId, network: $network")
    }

    override fun onAdLoadFailed(adType: AdType, adUnitId: String, error: AdError) {
        OpLogUtil.e("OPAdLog", "广告加载失败: $adType, unitId: $adUnitId, 错误: ${error.message}")
        callback?.invoke(false)
    }

    override fun onAdLoaded(adType: AdType, adUnitId: String, network: String?) {
        OpLogUtil.d("OPAdLog", "广告加载成功: $adType, unitId: $adUnitId, network: $network")
        // AdCallbackHelper is told before the callback runs, so it records the load even if the
        // callback throws.
        AdCallbackHelper.onAdLoaded(adType, adUnitId)
        callback?.invoke(true)
    }

    override fun onAdRevenue(adType: AdType, adUnitId: String, adEvent: AdEvent) {
        val adValue = adEvent.adValue
        val adCurrency = adEvent.adCurrency
        OpLogUtil.d("OPAdLog", "广告收益: $adType, unitId: $adUnitId, 价值: $adValue, 货币: $adCurrency")
    }

    override fun onUserRewarded(adUnitId: String, reward: AdReward) {
        OpLogUtil.d("OPAdLog", "用户获得奖励: $adUnitId, 奖励: ${reward.amount} ${reward.label}")
    }
}
