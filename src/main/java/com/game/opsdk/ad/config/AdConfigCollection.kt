package com.game.opsdk.ad.config

import com.google.gson.annotations.SerializedName

/**
 * 统一广告SDK配置集合
 */
data class AdConfigCollection(
    @SerializedName("adProviders")
    val adProviders: List<AdConfig>? = null,
    
    @SerializedName("appId")
    val appId: String? = null,
    
    @SerializedName("defaultProvider")
    val defaultProvider: String? = null,
    
    val isDebug: Boolean = false,
    val enableLogging: Boolean = false
)
