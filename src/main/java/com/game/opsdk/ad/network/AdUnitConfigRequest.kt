package com.game.opsdk.ad.network

import com.google.gson.annotations.SerializedName

/**
 * 广告配置请求体。
 */
data class AdUnitConfigRequest(
    @SerializedName("productId")
    val productId: String,

    /** 版本号，默认 0。 */
    @SerializedName("version")
    val version: Int = 0,
)
