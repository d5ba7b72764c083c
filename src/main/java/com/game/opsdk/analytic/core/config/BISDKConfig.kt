package com.game.opsdk.analytic.core.config

import com.game.opsdk.analytic.core.adapter.AdapterConfig

/**
 * BISDK 配置：适配器配置、上报配置、内存缓存与本地库保留天数。
 */
data class BISDKConfig(
    val adapterConfig: AdapterConfig,
    val uploadConfig: UploadConfig = UploadConfig(),
    val enableMemoryCache: Boolean = true,
    val maxMemoryCacheSize: Int = 500,
    val databaseRetentionDays: Int = 7
)
