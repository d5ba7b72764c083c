/*
 * Holds at most one GrtRevenueHandler and forwards revenue, threshold and Application calls to it.
 * When no handler is registered, each forward does nothing. Exceptions thrown by the handler are
 * logged and not rethrown, so callers never see them.
 */
package com.game.opsdk.core.api

import android.app.Application
import com.game.opsdk.utils.log.OpLogUtil

/**
 * GRT 收益处理器注册表。未注册时不转发。
 */
object GrtRevenueHandlerRegistry {

    /**
     * Volatile, so a handler set on one thread is visible to forwarding calls made on other
     * threads.
     */
    @Volatile
    private var handler: GrtRevenueHandler? = null

    /** 注册处理器。 */
    fun register(grtHandler: GrtRevenueHandler) {
        // Replaces any earlier handler, because only one is kept at a time.
        handler = grtHandler
        OpLogUtil.d("GrtRevenueHandlerRegistry", "GrtRevenueHandler registered")
    }

    /** 注销处理器。 */
    fun unregister() {
        handler = null
        OpLogUtil.d("GrtRevenueHandlerRegistry", "GrtRevenueHandler unregistered")
    }

    /** 获取当前处理器，未注册时为 null。 */
    fun get(): GrtRevenueHandler? = handler

    /** 是否已有 GRT 处理器注册。 */
    fun isRegistered(): Boolean = handler != null

    /** 转发 USD 收益到 GRT（若已注册）。 */
    fun onAdRevenueUsd(amountUsd: Double, currency: String) {
        // Catching Exception also covers the declared NoSuchAlgorithmException.
        try {
            handler?.onAdRevenueUsd(amountUsd, currency)
        } catch (e: Exception) {
            OpLogUtil.e("GrtRevenueHandlerRegistry", "onAdRevenueUsd failed", e)
        }
    }

    /** 转发档位触发到 GRT（若已注册）。 */
    fun onGrtThreshold(thresholdValue: Double, thresholdType: Int) {
        try {
            handler?.onGrtThreshold(thresholdValue, thresholdType)
        } catch (e: Exception) {
            OpLogUtil.e("GrtRevenueHandlerRegistry", "onGrtThreshold failed", e)
        }
    }

    /** 转发 Application 到 GRT（若已注册）。 */
    fun attachApplication(app: Application) {
        try {
            handler?.attachApplication(app)
        } catch (e: Exception) {
            OpLogUtil.e("GrtRevenueHandlerRegistry", "attachApplication failed", e)
        }
    }
}
