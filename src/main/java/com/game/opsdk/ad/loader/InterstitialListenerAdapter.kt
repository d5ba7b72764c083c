/*
 * Interstitial adapter that exposes onAdClicked and onAdClosed as aliases for the base click and
 * close handlers.
 */
package com.game.opsdk.ad.loader

import com.game.opsdk.ad.core.AdListener
import com.game.opsdk.ad.core.AdType

/**
 * Interstitial 广告监听适配器
 */
class InterstitialListenerAdapter(
    adType: AdType,
    adUnitId: String,
    listener: AdListener?
) : AdListenerAdapter(adType, adUnitId, listener) {
    
    fun onAdClicked() = onAdClick()
    fun onAdClosed() = onAdClose()
}
