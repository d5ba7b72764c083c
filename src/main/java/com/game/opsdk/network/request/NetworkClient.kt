/*
 * Abstracts HTTP calls: callers pass a URL, headers and a ResponseParser, and get an ApiResult
 * back rather than a raw response.
 */
package com.game.opsdk.network.request

import com.game.opsdk.network.response.ApiResult
import com.game.opsdk.network.response.ResponseParser

/**
 * 网络客户端：发送请求，并用给定的解析器把响应转成 [ApiResult]
 */
interface NetworkClient {
    suspend fun <T> getApiResult(url: String, headers: Map<String, String>, parser: ResponseParser<T>): ApiResult<T>

    /**
     * Sends json as the request body.
     */
    suspend fun <T> postJsonApiResult(url: String, json: String, headers: Map<String, String>, parser: ResponseParser<T>): ApiResult<T>

    /** 地址以 2xx 应答时返回 true */
    suspend fun healthCheck(url: String): Boolean
}
