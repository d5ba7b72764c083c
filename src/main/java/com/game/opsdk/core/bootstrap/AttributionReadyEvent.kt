/*
 * Immutable event with attribution channel, campaign and whether it came from live data.
 */
package com.game.opsdk.core.bootstrap

data class AttributionReadyEvent(
    val channel: String,
    val campaign: String,
    val isLive: Boolean
) : SdkEvent
