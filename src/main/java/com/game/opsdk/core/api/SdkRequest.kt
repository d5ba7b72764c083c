package com.game.opsdk.core.api

/** A request from the game's scripts: {"requestId":1,"method":"module.method","params":{}}. */
data class SdkRequest(
    val requestId: Int = -1,
    val method: String = "",
    val params: Map<String, Any?>? = null
)
