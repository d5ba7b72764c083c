/*
 * Gson maps the ad configuration payload here, binding the A/B test, strategy list, product id and
 * version to matching JSON keys.
 */
package com.game.opsdk.ad.model

import com.google.gson.annotations.SerializedName

data class OPNetWorkAdData(
    @SerializedName("adAbTest")
    val adAbTest: AdAbTest,
    @SerializedName("adStrategyList")
    val adStrategyList: AdStrategyList,
    @SerializedName("productId")
    val productId: String,
    @SerializedName("version")
    val version: Int
)
