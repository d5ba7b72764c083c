/*
 * Gson-mapped app section of the base config. httpDebug is what SdkApiEnvironment reads to choose
 * the test URL; a missing http_debug leaves it false.
 */
package com.game.opsdk.model

import com.google.gson.annotations.SerializedName

data class App(
    @SerializedName("channel")
    val channel: String,

    @SerializedName("debug_product_id")
    val debugProductId: String,

    @SerializedName("enable_debug")
    val enableDebug: Boolean,

    @SerializedName("release_product_id")
    val releaseProductId: String,

    // true 时走测试环境，正式环境传 false 或不填
    @SerializedName("http_debug")
    val httpDebug: Boolean = false
)
