/*
 * Turns an OkHttp Response into an ApiResult<T> with Gson. parse checks the HTTP status and reads
 * the body text, then hands it to parseBody. parseBody first reads the text as a raw ApiResult
 * envelope, then converts the envelope's data into T through dataClass, typeToken or an unchecked
 * cast when neither is given. When JSON parsing throws, fallback uses regex to pull code, message
 * and etag from bodies that look like a 200 envelope, and otherwise returns a parse error. A
 * "closed" exception on a successful response becomes a 200 success with null data.
 */
package com.game.opsdk.network.response

import com.game.opsdk.utils.log.OpLogUtil
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import java.io.IOException
import okhttp3.Response

/**
 * JSON响应解析器
 * 默认实现：使用Gson解析JSON响应
 */
class JsonResponseParser<T>(
    private val gson: Gson = Gson(),
    private val dataClass: Class<T>? = null,
    private val typeToken: TypeToken<T>? = null
) : ResponseParser<T> {
    
    override fun parse(response: Response): ApiResult<T> {
        return try {
            // Non-2xx responses return at once with the HTTP code and message, and the body is
            // never read.
            if (!response.isSuccessful) {
                return ApiResult.failure(response.code, response.message)
            }
            
            val responseBody = try {
                // A null body becomes an empty string, which parseBody reports as an empty
                // success.
                response.body?.string() ?: ""
            } catch (e: IOException) {
                // A "closed" IOException while reading is treated as success, because a non-2xx
                // response has already returned above.
                if (e.message?.contains("closed", ignoreCase = true) == true) {
                    return successOnClosed()
                }
                return ApiResult.parseError("Parse error: ${e.message}")
            }
            
            parseBody(responseBody)
            
        } catch (e: IOException) {
            // The outer catches handle exceptions that escape parseBody, so here the "closed"
            // shortcut also requires a 2xx status.
            if (e.message?.contains("closed", ignoreCase = true) == true && response.isSuccessful) {
                return successOnClosed()
            }
            ApiResult.networkError("Network error: ${e.message}")
        } catch (e: Exception) {
            if (e.message?.contains("closed", ignoreCase = true) == true && response.isSuccessful) {
                return successOnClosed()
            }
            ApiResult.unknownError("Unknown error: ${e.message}")
        }
    }
    
    override fun parseBody(responseBody: String): ApiResult<T> {
        return try {
            // 处理空响应体的情况
            if (responseBody.isBlank()) {
                // With neither dataClass nor typeToken, an empty body yields "" as data; with
                // either one set, data is null.
                return ApiResult.success(data = (if (dataClass == null && typeToken == null) "" else null) as T, message = "Empty response")
            }

            // Parsing into the raw ApiResult class leaves data as generic Gson structures such as
            // maps, lists and doubles, not as T.
            val apiResponse = gson.fromJson(responseBody, ApiResult::class.java)
            // Gson returns null for the JSON literal null. In that case the whole body is parsed
            // directly as T.
            if (apiResponse == null) {
                val data = when {
                    dataClass != null -> gson.fromJson(responseBody, dataClass)
                    typeToken != null -> gson.fromJson<T>(responseBody, typeToken.type)
                    else -> responseBody as T
                }
                return ApiResult.success(data = data, message = "Success")
            }
            val result = ApiResult<T>()
            result.code = apiResponse.code
            result.msg = apiResponse.msg
            result.etag = apiResponse.etag
            result.message = apiResponse.message
            result.timestamp = apiResponse.timestamp

            if (apiResponse.data == null) {
                result.data = null
                return result
            }

            // 重新解析data字段为正确的类型
            try {
                result.data = when {
                    // The toJson round trip rebuilds the generic data as the concrete type. For
                    // example, a map holding id=1.0 becomes an instance of dataClass.
                    dataClass != null -> gson.fromJson(gson.toJson(apiResponse.data), dataClass)
                    typeToken != null -> gson.fromJson(gson.toJson(apiResponse.data), typeToken.type)
                    else -> apiResponse.data as T
                }
            } catch (e: Exception) {
                // A data type mismatch is only logged. The envelope fields stay set and data is
                // null, so the result still reports the server's code.
                OpLogUtil.e(e.toString())
                result.data = null
            }
            result
        } catch (e: JsonSyntaxException) {
            fallback(responseBody, e)
        } catch (e: Exception) {
            fallback(responseBody, e)
        }
    }
    
    /**
     * JSON解析失败时的兜底处理
     */
    private fun fallback(responseBody: String, e: Throwable?): ApiResult<T> {
        // Loose check: the text must contain the quoted key "code" and the digits 200 anywhere.
        // For example, malformed JSON starting {"code":200,"message":"ok" qualifies.
        return if (responseBody.contains("\"code\"") && responseBody.contains("200")) {
            try { extractFields(responseBody) } catch (ex: Exception) { ApiResult.parseError("Parse error: ${e?.message}") }
        } else ApiResult.parseError("Parse error: ${e?.message}")
    }
    
    /**
     * 从 JSON 中通过 Regex 结构化提取字段
     */
    private fun extractFields(responseBody: String): ApiResult<T> {
        val result = ApiResult<T>()
        val codeMatch = "\"code\"\\s*:\\s*(\\d+)".toRegex().find(responseBody)
        // A missing or non-numeric code defaults to 200. For example, "code": 404 yields 404.
        result.code = codeMatch?.groupValues?.get(1)?.toIntOrNull() ?: 200
        // The message and etag captures stop at the first double quote, so values containing
        // escaped quotes come back truncated.
        val messageMatch = "\"message\"\\s*:\\s*\"([^\"]+)\"".toRegex().find(responseBody)
        if (messageMatch != null) {
            result.message = messageMatch.groupValues[1]
        }
        val etagMatch = "\"etag\"\\s*:\\s*\"([^\"]+)\"".toRegex().find(responseBody)
        if (etagMatch != null) {
            result.etag = etagMatch.groupValues[1]
        }
        result.data = null
        return result
    }

    /**
     * 连接被关闭但状态码成功时的成功结果
     */
    private fun successOnClosed(): ApiResult<T> {
        val result = ApiResult<T>()
        result.code = 200
        result.message = "Success"
        result.data = null
        return result
    }
    
}
