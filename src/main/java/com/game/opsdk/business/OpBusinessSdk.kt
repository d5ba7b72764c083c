/*
 * Wires the business module into the core at startup. It registers a method handler with the core
 * API, hooks the GRT revenue handler into its registry, and starts a cold-start fetch of GRT
 * rules. Thresholds reported by the game later pass through the same registry.
 */
package com.game.opsdk.business

import android.app.Application
import com.game.opsdk.business.grtevent.BusinessGrtRevenueHandler
import com.game.opsdk.business.handler.BusinessMethodHandler
import com.game.opsdk.business.manager.GrtConfigManager
import com.game.opsdk.core.api.BaseCommonApi
import com.game.opsdk.core.api.GrtRevenueHandlerRegistry
import com.game.opsdk.utils.log.OpLogUtil

/**
 * 业务模块入口：注册 "business" 方法处理器与 GRT 收益处理器，并在冷启动拉取 GRT 规则。
 */
object OpBusinessSdk {

    private const val TAG = "OpBusinessSdk"

    @Volatile
    var isInitialized = false
        private set

    fun initialize(application: Application) {
        // The flag is set only after every step has run, so if any step throws, the flag stays
        // false and a later call starts over.
        if (isInitialized) return
        val handler = BusinessMethodHandler()
        handler.setContext(application)
        BaseCommonApi.registerHandler(handler)

        GrtRevenueHandlerRegistry.register(BusinessGrtRevenueHandler)
        GrtRevenueHandlerRegistry.attachApplication(application)
        GrtConfigManager.fetchOnColdStart(application)
        isInitialized = true
        OpLogUtil.d(TAG, "OpBusinessSdk initialized")
    }

    /** 游戏上报已达成的阈值（如等级），交给 GRT 处理器按规则触发事件。 */
    fun reportGrtThreshold(thresholdValue: Double, thresholdType: Int) {
        GrtRevenueHandlerRegistry.onGrtThreshold(thresholdValue, thresholdType)
    }
}
