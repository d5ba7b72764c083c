package com.game.opsdk.ad.dispatcher

import com.game.opsdk.ad.proxy.BaseProxyListener

/**
 * Proxy listener that reports the first load result exactly once
 * while forwarding every callback to the original listener.
 */
internal abstract class ReportOnceProxyListener<T : BaseProxyListener>(
    internal val original: T,
    val onResult: (Boolean) -> Unit
) : BaseProxyListener(
    original.publicAdType,
    original.publicPlacementId,
    original.publicBusinessListener
) {
    /**
     * Set by whichever of onAdError or onAdLoad runs first. Later calls of either only forward, so
     * onResult fires at most once per instance.
     */
    private var hasReported: Boolean = false

    override fun onCountDownOver() {
        original.invokeOnCountDownOver()
    }

    override fun onAdError(errorCode: Int, errorMsg: String) {
        if (!hasReported) {
            hasReported = true
            onResult(false)
        }
        // onResult runs before the original listener hears of the error.
        original.onAdError(errorCode, errorMsg)
    }

    override fun onAdLoad() {
        if (!hasReported) {
            hasReported = true
            onResult(true)
        }
        original.onAdLoad()
    }
}
