/*
 * Carries the version and product ID that AbConfigClient serializes into requests.
 */
package com.game.sdk.abmodule.network

data class AbUnitConfigRequestBuilder(
    val version: Int,
    val productId: String,
    val logDebug: Boolean
)
