package ad.analytics.events

import com.game.opsdk.core.api.EventReporterRegistry
import com.game.opsdk.utils.log.OpLogUtil

/**
 * 广告收益上报工具类
 * 负责向各个平台上报广告收益事件
 */
object AdRevenueReporter {

    /**
     * 上报 AppsFlyer af_sdk_adrevenue 事件
     *
     * @param afCurrency 货币类型（如 USD）
     * @param valueMicros 广告收入
     */
    fun reportAppsFlyerRevenue(
        afCurrency: String,
        valueMicros: Double
    ) {
        // Any exception is logged and swallowed, so a reporting failure never reaches the caller.
        try {
            // The revenue is sent as the Double's string form with no unit conversion, so 0.5
            // becomes "0.5".
            val customData = mapOf(
                "af_currency" to afCurrency,
                "af_revenue" to valueMicros.toString()
            )

            val reporter = EventReporterRegistry.get()
            // With no registered reporter the event is dropped and only logged, not queued.
            if (reporter != null) {
                reporter.trackAdAppsFlyerEvent(
                    AfAdRevenueEvent.eventName, customData
                )

                OpLogUtil.d("OPAdLog", "已上报 AppsFlyer af_sdk_adrevenue 事件: af_currency=$afCurrency, af_revenue=$valueMicros")
            } else {
                OpLogUtil.d("OPAdLog", "EventReporter未注册，跳过 AppsFlyer af_sdk_adrevenue 事件上报")
            }
        } catch (e: Exception) {
            OpLogUtil.e("OPAdLog", "上报 AppsFlyer af_sdk_adrevenue 事件失败", e)
        }
    }

    /**
     * 上报 Firebase ad_impression 事件
     *
     * @param currency 货币类型（如 USD）
     * @param valueMicros 广告收入
     */
    fun reportFirebaseImpression(
        currency: String,
        valueMicros: Double
    ) {
        try {
            // Same shape as the AppsFlyer call, but keyed "currency" and "value" for the Firebase
            // event.
            val customData = mapOf(
                "currency" to currency,
                "value" to valueMicros.toString()
            )

            val reporter = EventReporterRegistry.get()
            if (reporter != null) {
                reporter.trackAdFirebaseEvent(
                    AdImpressionEvent.eventName, customData
                )

                OpLogUtil.d("OPAdLog", "已上报 Firebase ad_impression 事件: currency=$currency, value=$valueMicros")
            } else {
                OpLogUtil.d("OPAdLog", "EventReporter未注册，跳过 Firebase ad_impression 事件上报")
            }
        } catch (e: Exception) {
            OpLogUtil.e("OPAdLog", "上报 Firebase ad_impression 事件失败", e)
        }
    }
}
