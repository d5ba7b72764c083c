package com.game.opsdk.ad.model

import com.google.gson.annotations.SerializedName

/**
 * 广告单元的封装对象
 */
data class AdUnit(
    @SerializedName("adUnitRemoteId")
    val adUnitRemoteId: String,
    @SerializedName("adUnitType")
    val adUnitType: Int,
    @SerializedName("bidFloors")
    val bidFloors: List<BidFloor>
)
