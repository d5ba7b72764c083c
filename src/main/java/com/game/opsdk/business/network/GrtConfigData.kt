/*
 * Gson-mapped response carrying a config version, defaulting to -1, and an optional rule list.
 */
package com.game.opsdk.business.network

import com.game.opsdk.business.grtevent.GrtValueRule
import com.google.gson.annotations.SerializedName

data class GrtConfigData(
    @SerializedName("version") val version: Int = -1,
    @SerializedName("list") val data: List<GrtValueRule>? = null
)
