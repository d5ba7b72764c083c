/*
 * Gson-mapped placement plan that ties one ad format and placement to its unit config and list of
 * ad units, with each JSON key equal to its property name.
 */
package com.game.opsdk.ad.model

import com.google.gson.annotations.SerializedName

data class Plan(
    @SerializedName("adFormat")
    val adFormat: String,
    @SerializedName("adUnitConfig")
    val adUnitConfig: AdUnitConfig,
    @SerializedName("adUnits")
    val adUnits: List<AdUnit>,
    @SerializedName("placementId")
    val placementId: String,
    @SerializedName("placementName")
    val placementName: String,
    @SerializedName("planId")
    val planId: String,
    @SerializedName("planName")
    val planName: String
)
