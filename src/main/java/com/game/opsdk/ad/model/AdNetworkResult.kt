package com.game.opsdk.ad.model

/**
 * 广告网络结果
 */
data class AdNetworkResult(
    val networkData: OPNetWorkAdData?,
    val msg: String = "",
    val code: Int = -1
)
