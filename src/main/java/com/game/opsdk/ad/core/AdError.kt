package com.game.opsdk.ad.core

/**
 * 广告错误信息
 */
data class AdError(
    val code: Int,
    val message: String,
    val cause: Throwable? = null
)
