/*
 * Adapts the core GrtRevenueHandler to the business module. It passes attach, ad revenue and
 * threshold calls to GrtRevenueValueTracker unchanged, and it copies the configured product id
 * into GrtConfigParam.
 */
package com.game.opsdk.business.grtevent

import android.app.Application
import com.game.opsdk.core.api.GrtRevenueHandler
import com.game.opsdk.core.config.BaseConfigManager

/**
 * 业务模块的 GRT 收益处理器：把收益与阈值回调交给 [GrtRevenueValueTracker]。
 */
object BusinessGrtRevenueHandler : GrtRevenueHandler {

    override fun attachApplication(app: Application) {
        GrtRevenueValueTracker.attachApplication(app)
    }

    override fun onAdRevenueUsd(amountUsd: Double, currency: String) {
        GrtRevenueValueTracker.onAdRevenueUsd(amountUsd, currency)
    }

    override fun onGrtThreshold(thresholdValue: Double, thresholdType: Int) {
        GrtRevenueValueTracker.onGrtThreshold(thresholdValue, thresholdType)
    }

    /** 从 base 配置同步 release_product_id 到 [GrtConfigParam]；配置未就绪时保持原值。 */
    fun syncProductIdFromConfig() {
        // A missing id or one made only of whitespace becomes empty and is ignored; for example, "
        // " leaves productId untouched.
        val productId = BaseConfigManager.getApp()?.releaseProductId?.trim().orEmpty()
        if (productId.isNotEmpty()) {
            GrtConfigParam.productId = productId
        }
    }
}
