/*
 * Converts proxy callbacks into AdListener calls tagged with this adapter's ad type and unit id,
 * and wraps error codes and messages in AdError. Load results go only to the optional listener.
 * Show, display failure, click and close are also reported to AdCallbackHelper, so those still
 * reach it when listener is null.
 */
package com.game.opsdk.ad.loader

import com.game.opsdk.ad.core.AdError
import com.game.opsdk.ad.core.AdListener
import com.game.opsdk.ad.core.AdType
import com.game.opsdk.ad.util.AdCallbackHelper
import com.game.opsdk.utils.log.OpLogUtil

/**
 * 广告监听适配器基类
 * 统一处理所有广告类型的通用回调逻辑，避免重复代码
 */
abstract class AdListenerAdapter(
    val adType: AdType,
    val adUnitId: String,
    val listener: AdListener?
) {
    fun onAdLoad() {
        listener?.onAdLoaded(adType, adUnitId, null)
    }

    fun onAdShow() {
        OpLogUtil.d("OPAdLog", "onAdShow - > listener $listener")
        listener?.onAdDisplayed(adType, adUnitId, null)
        AdCallbackHelper.onAdDisplayed(adType, adUnitId)
    }

    fun onAdError(errorCode: Int, errorMsg: String) {
        listener?.onAdLoadFailed(adType, adUnitId, AdError(errorCode, errorMsg))
    }

    fun onAdDisplayFailed(errorCode: Int, errorMsg: String) {
        listener?.onAdDisplayFailed(adType, adUnitId, AdError(errorCode, errorMsg))
        // A second AdError is built here, so the helper and the listener each receive their own
        // instance.
        AdCallbackHelper.onAdDisplayFailed(adType, adUnitId, AdError(errorCode, errorMsg))
    }

    fun onAdClick() {
        listener?.onAdClicked(adType, adUnitId, null)
        AdCallbackHelper.onAdClicked(adType, adUnitId)
    }

    fun onAdClose() {
        listener?.onAdClosed(adType, adUnitId, null)
        AdCallbackHelper.onAdClosed(adType, adUnitId)
    }
}
