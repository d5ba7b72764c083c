/*
 * Wraps an interstitial proxy listener so that ReportOnceProxyListener turns the first onAdLoad or
 * onAdError into a single onResult call, while later callbacks still reach the wrapped listener.
 * Each interstitial-specific method here passes its arguments unchanged to original and returns
 * whatever it returns. The wrapper keeps no state beyond the base class's reported flag.
 */
package com.game.opsdk.ad.dispatcher

import com.game.opsdk.ad.proxy.InterstitialProxyListener

internal class WrappedInterstitialProxyListener(
    original: InterstitialProxyListener,
    onResult: (Boolean) -> Unit
) : ReportOnceProxyListener<InterstitialProxyListener>(original, onResult) {
    fun onAdClicked() = original.onAdClicked()

    fun onAdClosed() = original.onAdClosed()

    fun onAdIntercept(data: Any?, state: String) = original.onAdIntercept(data, state)

    /**
     * Callers that omit isReady forward true.
     */
    fun onAdReady(isReady: Boolean = true) = original.onAdReady(isReady)

    fun onAdRevenue(dataBean: Any?) = original.onAdRevenue(dataBean)

    fun onAdShow(state: String) = original.onAdShow(state)

    fun onAdStatus(code: Int, data: Any?) = original.onAdStatus(code, data)

    fun onPlatformAdError(
        dataBean: Any?,
        platformType: Int,
        errorType: Int,
        errorCode: Int,
        errorMsg: String,
        state: String
    ) = original.onPlatformAdError(dataBean, platformType, errorType,
        errorCode, errorMsg, state)

    fun onPlatformAdStart(dataBean: Any?, platformType: Int) =
        original.onPlatformAdStart(dataBean, platformType)

    fun onPlatformAdSuccess(dataBean: Any?, platformType: Int) =
        original.onPlatformAdSuccess(dataBean, platformType)
}
