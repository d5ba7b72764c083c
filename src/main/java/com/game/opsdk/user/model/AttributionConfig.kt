package com.game.opsdk.user.model

/** 归因 SDK 配置：类型（如 appsflyer）、密钥、调试开关与自定义用户 ID。 */
data class AttributionConfig(
    val attributionSdkType: String,
    val attributionAppKey: String,
    val attributionAppToken: String? = null,
    val idDebug: Boolean = false,
    val customUserId: String? = null
)
