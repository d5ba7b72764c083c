/*
 * Gson model holding the SDK key entries for admobMediation and max, neither declared nullable.
 */
package com.game.opsdk.ad.model

import com.google.gson.annotations.SerializedName

data class Network (
    @SerializedName("admobMediation") val admobMediation: NetworkKey,//admobMediation
    @SerializedName("max") val max: NetworkKey,//其中一个平台的 key
)
