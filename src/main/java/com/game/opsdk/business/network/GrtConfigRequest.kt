/*
 * Request body serialized by Gson, sending product id and the client's current config version.
 */
package com.game.opsdk.business.network

import com.google.gson.annotations.SerializedName

data class GrtConfigRequest(
    @SerializedName("productId") val productId: String,
    @SerializedName("clientConfigVersion") val clientConfigVersion: Int
)
