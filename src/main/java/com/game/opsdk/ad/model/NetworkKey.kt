/*
 * Gson model wrapping the single SDK key string read from sdkKey.
 */
package com.game.opsdk.ad.model

import com.google.gson.annotations.SerializedName

data class NetworkKey (
    @SerializedName("sdkKey") val sdkKey: String,//sdk key
)
