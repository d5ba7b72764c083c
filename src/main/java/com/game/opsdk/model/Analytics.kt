package com.game.opsdk.model

/** The "analytics" part of the base config: the event collector and the attribution SDK. */
data class Analytics(
    val baseUrl: String = "",
    val appId: String = "",
    val appSecret: String = "",
    val attributionSdkType: String = "",
    val attributionAppKey: String = "",
    val attributionAppToken: String? = null
)
