/*
 * Wraps the batching settings; the defaults are batches of 20, a 15-second interval and 3 retries.
 */
package com.game.opsdk.analytic.core.config

/**
 * 上报配置：攒批条数、定时上报间隔与失败重试次数。
 */
data class UploadConfig(val batchConfig: BatchConfig = BatchConfig()) {
    data class BatchConfig(
        val enabled: Boolean = true,
        val batchSize: Int = 20,
        val flushIntervalMs: Long = 15_000L,
        val maxRetries: Int = 3
    )
}
