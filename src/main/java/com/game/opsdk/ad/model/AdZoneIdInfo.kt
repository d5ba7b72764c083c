package com.game.opsdk.ad.model

import com.google.gson.annotations.SerializedName

/**
 * 广告ZoneId信息
 * 用于Ad GSON序列化和反序列化
 */
data class AdZoneIdInfo(
    @SerializedName("zone_id") val zoneId: String,
    @SerializedName("floor_price") val floorPrice: Double = 0.0
)
