package com.game.opsdk.analytic.core.model

/** 用户属性：归因属性 [users] 与业务自定义属性 [customProperties]。 */
data class UserProperties(
    var users: Map<String, Any?> = emptyMap(),
    var customProperties: MutableMap<String, Any?>? = null
) {
    /** 合并为上报用的 Map，附带会话（GA）ID。 */
    fun toMap(sessionId: String?): Map<String, Any?> = users + customProperties.orEmpty() + ("session_id" to sessionId)
}
