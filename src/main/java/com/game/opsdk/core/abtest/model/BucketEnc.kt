/*
 * Gson model that carries three serialized fields: two integers and a string payload.
 */
package com.game.opsdk.core.abtest.model

import com.google.gson.annotations.SerializedName

data class BucketEnc(
    @SerializedName("n")
    val n: Int,

    @SerializedName("bits")
    val bits: Int,

    @SerializedName("data")
    val data: String
)
