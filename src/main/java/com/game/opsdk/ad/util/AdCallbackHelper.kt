/*
 * Turns each callback into a JSON object with the method name and a params map, and passes it to
 * BaseCommonApi.onNativeCallback. Every public method goes through send, so a failure while
 * serializing or delivering is logged and not thrown back to the ad code. Ad callbacks share
 * adType, which is the enum's value such as "rewarded", and adUnitId, then add their own keys.
 */
package com.game.opsdk.ad.util

import com.game.opsdk.ad.core.AdError
import com.game.opsdk.ad.core.AdReward
import com.game.opsdk.ad.core.AdType
import com.game.opsdk.core.api.BaseCommonApi
import com.game.opsdk.utils.log.OpLogUtil
import com.google.android.ump.FormError
import com.google.gson.Gson
import upload.GrtRevenueTracker

/**
 * 广告回调通知游戏侧：经 BaseCommonApi.onNativeCallback 发送 {"method":..., "params":{...}}
 */
object AdCallbackHelper {

    /**
     * One Gson instance is reused to serialize every message.
     */
    private val gson = Gson()

    private fun send(method: String, params: Map<String, Any?>) {
        try {
            // The debug log runs only after delivery returns, so a failed send logs an error
            // instead.
            BaseCommonApi.onNativeCallback(gson.toJson(mapOf("method" to method, "params" to params)))
            OpLogUtil.d("OPAdLog", "已通知游戏侧: $method, params=$params")
        } catch (e: Exception) {
            OpLogUtil.e("OPAdLog", "通知游戏侧失败: $method", e)
        }
    }

    /**
     * The map + operator builds a new map for each call; any extra keys are added after adType and
     * adUnitId.
     */
    private fun adParams(adType: AdType, adUnitId: String) = mapOf("adType" to adType.value, "adUnitId" to adUnitId)

    fun onAdLoaded(adType: AdType, adUnitId: String) = send("onAdLoaded", adParams(adType, adUnitId))

    fun onAdDisplayed(adType: AdType, adUnitId: String) = send("onAdDisplayed", adParams(adType, adUnitId))

    fun onAdClicked(adType: AdType, adUnitId: String) = send("onAdClicked", adParams(adType, adUnitId))

    fun onAdClosed(adType: AdType, adUnitId: String) = send("onAdClosed", adParams(adType, adUnitId))

    fun onAdDisplayFailed(adType: AdType, adUnitId: String, error: AdError) =
        send("onAdDisplayFailed", adParams(adType, adUnitId) + mapOf("errorCode" to error.code, "errorMessage" to error.message))

    fun onUserRewarded(adType: AdType, adUnitId: String, reward: AdReward) =
        send("onUserRewarded", adParams(adType, adUnitId) + mapOf("amount" to reward.amount, "label" to reward.label))

    fun onAdRevenue(adType: AdType, adUnitId: String, revenue: Double) =
        send("onAdRevenue", adParams(adType, adUnitId) + ("revenue" to revenue))

    /** 广告收益（USD）通知游戏侧 */
    fun notifyGameAdRevenue(revenue: Double) = send("notifyGameAdRevenue", mapOf("revenue" to revenue))

    /** 读取 SP 中累计的插屏/激励收益（读取后清零）通知游戏侧 */
    fun notifyGameAdRevenueGetSP() = notifyGameAdRevenue(GrtRevenueTracker.getCumulativeRevenue())

    /**
     * Carries only the inEea flag, with no ad type or unit.
     */
    fun notifyGameInEea(inEea: Boolean) = send("notifyGameInEea", mapOf("inEea" to inEea))

    /**
     * With a null formError, errorCode and errorMessage are null in the map; the other flags and
     * consentStatus are passed as given.
     */
    fun onUmpFlowComplete(
        isPrivacyOptionsRequired: Boolean,
        isInfoUpdate: Boolean,
        formError: FormError?,
        canRequestAds: Boolean,
        consentStatus: String
    ) = send(
        "onUmpFlowComplete", mapOf(
            "isPrivacyOptionsRequired" to isPrivacyOptionsRequired,
            "isInfoUpdate" to isInfoUpdate,
            "errorCode" to formError?.errorCode,
            "errorMessage" to formError?.message,
            "canRequestAds" to canRequestAds,
            "consentStatus" to consentStatus
        )
    )
}
