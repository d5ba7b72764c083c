/*
 * Parses either a live OkHttp response or body text that has already been read.
 */
package com.game.opsdk.network.response

import okhttp3.Response

/**
 * 将 HTTP 响应（或其文本）转换为 [ApiResult]
 */
interface ResponseParser<T> {
    fun parse(response: Response): ApiResult<T>

    fun parseBody(responseBody: String): ApiResult<T>
}
