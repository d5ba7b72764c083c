/*
 * Immutable record of one ad unit's setup and waterfall, except position and adShowId, which stay
 * mutable and default to empty strings.
 */
package com.game.opsdk.ad.model

data class OPAdData(
    val adType: String,
    val adUnitConfigs: AdUnitConfigs,
    val adUnitId: String,
    val placementName: String,
    val adWaterfallList: List<AdWaterfall>,
    val status: Int,
    val planId: String,
    val planName: String,
    val maxSdkKey: String,
    val admobSdkKey: String,
    var position: String? = "",
    var adShowId: String? = ""
)
