/*
 * Turns MAX revenue callbacks into reporting steps. It resolves the currency, and for positive
 * revenue it reports to Firebase and AppsFlyer and caches eCPM. It then fires a callback event and
 * accumulates the amount by ad type. create wraps the steps in a MaxAdRevenueListener that also
 * calls the caller's callback, while handleFixRevenue runs them alone. Exceptions inside the
 * reporting are logged and not rethrown.
 */
package com.game.opsdk.ad.provider.max

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.game.opsdk.ad.core.AdType
import com.game.opsdk.ad.util.AdCallbackHelper
import com.game.opsdk.ad.waterfall.EcpmCache
import com.game.opsdk.core.api.GrtRevenueHandlerRegistry
import com.game.opsdk.utils.log.OpLogUtil
import ad.analytics.events.AdRevenueReporter
import upload.GrtRevenueTracker

/**
 * AppLovin MAX 广告收益监听器
 * 通用的收益处理逻辑，适用于所有广告类型（Interstitial、Rewarded、Banner）
 *
 *
 * 功能：
 * 1. 处理广告收益回调
 * 2. 上报第三方平台事件
 * 3. 缓存 eCPM
 * 4. 上报广告回调事件
 * 5. 累计游戏广告价格
 */
object MaxRevenueListener {

    /**
     * 创建收益监听器（MAX 官方类型）
     *
     * @param adType 广告类型
     * @param outerAdUnitId 广告单元 ID
     * @param onRevenue 收益回调（接收 MaxAd 对象）
     */
    fun create(
        adType: AdType,
        outerAdUnitId: String,
        onRevenue: (MaxAd) -> Unit
    ): MaxAdRevenueListener {
        // Each paid event from MAX runs the reporting, then the caller's onRevenue.
        return MaxAdRevenueListener { ad ->
            notifyRevenue(adType, outerAdUnitId, onRevenue, ad)
        }
    }

    /**
     * 直接处理广告收益（不触发收益回调）
     *
     * @param ad MAX 广告对象
     * @param adType 广告类型
     * @param outerAdUnitId 广告单元 ID（外部 AdUnit ID）
     */
    fun handleFixRevenue(
        ad: MaxAd,
        adType: AdType,
        outerAdUnitId: String
    ) {
        // Same reporting as the listener path, but no onRevenue callback is made.
        reportRevenue(ad, adType, outerAdUnitId)
    }

    /**
     * Reporting comes before onRevenue. reportRevenue catches its own exceptions, so onRevenue
     * still runs when reporting fails.
     */
    private fun notifyRevenue(
        adType: AdType,
        adUnitId: String,
        onRevenue: (MaxAd) -> Unit,
        ad: MaxAd
    ) {
        // 上报第三方平台事件和缓存 eCPM
        reportRevenue(ad, adType, adUnitId)

        // 通知收益回调
        onRevenue(ad)
    }

    private fun reportRevenue(ad: MaxAd, adType: AdType, adUnitId: String) {
        try {
            // 获取货币类型
            var currency = "USD"
            val adRevenue = ad.revenue

            // 尝试从 AdValue 获取货币
            try {
                // The currency is read by reflection through getCurrency. A null value, a missing
                // method or any exception leaves the default USD.
                val adValue = ad.getAdValue("USD")
                if (adValue != null) {
                    val getCurrencyMethod = adValue.javaClass.getMethod("getCurrency")
                    val curr = getCurrencyMethod.invoke(adValue) as? String
                    if (curr != null) {
                        currency = curr
                    }
                }
            } catch (e: Exception) {
                // 如果无法获取 AdValue，使用默认值 USD
            }

            // 只有当收益 > 0 时，才上报第三方平台事件和缓存 eCPM
            if (adRevenue > 0) {
                // 上报第三方平台事件
                AdRevenueReporter.reportFirebaseImpression(currency, adRevenue)
                AdRevenueReporter.reportAppsFlyerRevenue(currency, adRevenue)
                OpLogUtil.d("OPAdLog", "上报第三方平台事件")

                // 缓存 eCPM
                val eCPM = adRevenue * 1000.0
                // Revenue is per impression, so 0.0025 becomes an eCPM of 2.5 for this ad unit.
                EcpmCache.put(adUnitId, eCPM)
                OpLogUtil.d("OPAdLog", "已缓存 eCPM: adUnitId=$adUnitId, eCPM=$eCPM")
            } else {
                OpLogUtil.d("OPAdLog", "广告收益为 0，跳过第三方平台事件上报和 eCPM 缓存")
            }

            // 上报广告回调事件
            AdCallbackHelper.onAdRevenue(adType, adUnitId, adRevenue)

            // 根据广告类型累计价格
            when (adType) {
                // Interstitial and rewarded revenue goes straight into GrtRevenueTracker. Banner
                // revenue goes through notifyGameAdRevenue, and other types are not accumulated.
                AdType.INTERSTITIAL, AdType.REWARDED -> {
                    // 插屏和激励类型的广告直接手动累计计算
                    OpLogUtil.d("OPAdLog", "[GRT-IR] 插屏和激励视频广告价格累计")
                    GrtRevenueTracker.accumulate(adRevenue)
                }
                AdType.BANNER -> {
                    OpLogUtil.d("OPAdLog", "[GRT-IR] banner广告价格累计")
                    // 其它类型的广告使用回调的方式累计计算
                    AdCallbackHelper.notifyGameAdRevenue(adRevenue)
                }
                else -> {}
            }

            // 触发 GRT 广告收益 USD 回调
            if (adRevenue > 0) {
                // Zero or negative revenue skips this callback, as it skips the third-party
                // reports above.
                GrtRevenueHandlerRegistry.onAdRevenueUsd(adRevenue, currency)
            }

        } catch (e: Exception) {
            // Any exception stops the remaining steps for this event. It is logged only, so the
            // MAX callback never sees it.
            OpLogUtil.e("OPAdLog", "处理收益失败", e)
        }
    }
}
