/*
 * Wraps server replies and client-side failures in one type. The failure factories fill both msg
 * and message, so either field can be read.
 */
package com.game.opsdk.network.response

/**
 * 服务端统一响应：{code, msg, message, etag, timestamp, data}。code == 200 为成功；
 * 客户端自身的失败用负数 code（网络 -1、解析 -2、未知 -3）。
 */
data class ApiResult<T>(
    var code: Int = 0,
    var msg: String? = null,
    var message: String? = null,
    var etag: String? = null,
    var timestamp: Long? = null,
    var data: T? = null
) {
    /**
     * Only exactly 200 counts as success; other 2xx codes and every negative client code are
     * failures.
     */
    fun isSuccess(): Boolean = code == 200

    companion object {
        fun <T> success(data: T?, message: String? = null): ApiResult<T> = ApiResult(code = 200, message = message, data = data)

        fun <T> failure(code: Int, msg: String?): ApiResult<T> = ApiResult(code = code, msg = msg, message = msg)

        fun <T> networkError(msg: String): ApiResult<T> = failure(-1, msg)

        fun <T> parseError(msg: String): ApiResult<T> = failure(-2, msg)

        fun <T> unknownError(msg: String): ApiResult<T> = failure(-3, msg)
    }
}
