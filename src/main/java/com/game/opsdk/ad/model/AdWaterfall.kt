/*
 * Gson model holding nullable native ad data under the max and adMod keys.
 */
package com.game.opsdk.ad.model

import com.google.gson.annotations.SerializedName

data class AdWaterfall(
    @SerializedName("max") val max: AdNativeData? = null,
    @SerializedName("adMod") val adMod: AdNativeData? = null
)
