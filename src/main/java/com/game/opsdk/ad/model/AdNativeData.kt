/*
 * Gson model pairing a list of AdZoneIdInfo entries with a network_type string.
 */
package com.game.opsdk.ad.model

import com.google.gson.annotations.SerializedName

data class AdNativeData (
    @SerializedName("basic_param_list")
    val basicParamList: List<AdZoneIdInfo>,
    @SerializedName("network_type")
    val networkType: String,
)
