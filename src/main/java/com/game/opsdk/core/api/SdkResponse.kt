package com.game.opsdk.core.api

/** The answer to an [SdkRequest]: code 0 with a result, or a negative code with a message. */
data class SdkResponse(
    val requestId: Int,
    val code: Int,
    val message: String,
    val result: Any?
) {
    companion object {
        fun success(requestId: Int, result: Any?) = SdkResponse(requestId, 0, "success", result)
        fun error(requestId: Int, code: Int, message: String) = SdkResponse(requestId, code, message, null)
    }
}
