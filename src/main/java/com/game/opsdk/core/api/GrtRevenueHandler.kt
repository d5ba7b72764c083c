package com.game.opsdk.core.api

import android.app.Application
import java.security.NoSuchAlgorithmException

/**
 * GRT 收益处理器接口，通过 [GrtRevenueHandlerRegistry] 注册。
 */
interface GrtRevenueHandler {

    /** 传入 Application。 */
    fun attachApplication(app: Application)

    /**
     * 收到一笔广告收益（美元）。
     *
     * @param amountUsd 收益金额（美元）
     * @param currency 货币
     */
    @Throws(NoSuchAlgorithmException::class)
    fun onAdRevenueUsd(amountUsd: Double, currency: String)

    /**
     * 跨过 GRT 档位阈值时触发。
     *
     * @param thresholdValue 跨过的档位阈值
     * @param thresholdType 阈值类型
     */
    @Throws(NoSuchAlgorithmException::class)
    fun onGrtThreshold(thresholdValue: Double, thresholdType: Int)
}
