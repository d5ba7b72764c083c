package com.game.opsdk.ad.model

import com.google.gson.annotations.SerializedName

/**
 * 广告策略顶层包裹对象
 */
data class AdStrategyList(
        @SerializedName("network")
    val network : Network,
        @SerializedName("plans")
    val plans: List<Plan>,
)
