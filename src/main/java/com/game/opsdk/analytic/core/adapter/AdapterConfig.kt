package com.game.opsdk.analytic.core.adapter

/**
 * 分析适配器配置：上报服务地址与签名密钥、调试开关、渠道，以及归因 SDK 的类型与密钥。
 */
data class AdapterConfig(
    val baseUrl: String,
    val appId: String,
    val appSecret: String,
    val enableDebug: Boolean = false,
    val channelName: String = "",
    val attributionSdkType: String = "",
    val attributionAppKey: String = "",
    val attributionAppToken: String? = null
)
