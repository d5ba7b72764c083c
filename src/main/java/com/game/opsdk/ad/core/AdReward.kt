package com.game.opsdk.ad.core

/**
 * 奖励信息
 */
data class AdReward(
    val amount: Int,
    val label: String,
    val type: String? = null
)
