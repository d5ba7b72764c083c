/*
 * Builds per-platform parameter maps for GRT price and level events from a fixed set of five
 * platform names.
 */
package com.game.opsdk.business.grtevent

import java.util.Locale

/**
 * 按上报平台组装 GRT 事件参数；"platforms" 由上报器取出，用于选择平台。未知平台返回 null。
 */
object GrtPlatformParamsMapper {

    private val KNOWN_PLATFORMS = setOf("firebase", "appsflyer", "meta", "facebook", "bisdk")

    fun buildPriceParams(platform: String, value: Double, currency: String): Map<String, Any>? {
        if (!isKnown(platform)) return null
        return mutableMapOf("platforms" to listOf(platform), "value" to value, "currency" to currency)
    }

    fun buildLevelParams(platform: String, value: Double): Map<String, Any>? {
        if (!isKnown(platform)) return null
        return mutableMapOf("platforms" to listOf(platform), "value" to value)
    }

    /**
     * Trims, lowercases with the US locale and removes underscores before matching, so " BI_SDK"
     * matches "bisdk". The params still carry the caller's original string.
     */
    private fun isKnown(platform: String): Boolean =
        platform.trim().lowercase(Locale.US).replace("_", "") in KNOWN_PLATFORMS
}
