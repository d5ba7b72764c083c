package com.game.opsdk.ad.config

import com.google.gson.annotations.SerializedName

/**
 * 统一广告SDK配置数据类
 */
data class AdConfig(
    @SerializedName("provider")
    val provider: String? = null, // "admob" 或 "max"
    
    @SerializedName("project_id")
    val projectId: String? = null,
    
    @SerializedName("appId")
    val appId: String? = null,
    
    @SerializedName("enable_debug")
    val enableDebug: Boolean = false,
    
    @SerializedName("http_debug")
    val httpDebug: Boolean = false,
    
    @SerializedName("hasUserConsent")
    val hasUserConsent: Boolean? = null,
    
    @SerializedName("isAgeRestrictedUser")
    val isAgeRestrictedUser: Boolean? = null,
    
    @SerializedName("testDeviceIds")
    val testDeviceIds: List<String>? = null,
    
    // 自定义配置扩展
    @SerializedName("customConfig")
    val customConfig: Map<String, Any>? = null
)
