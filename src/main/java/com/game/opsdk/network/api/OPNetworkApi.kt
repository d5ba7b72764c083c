package com.game.opsdk.network.api

import network.NetworkClient
import com.game.opsdk.network.config.NetworkConfig
import com.game.opsdk.network.response.ApiResult
import com.game.opsdk.network.response.JsonResponseParser
import com.game.opsdk.utils.GsonUtil
import com.google.gson.reflect.TypeToken

/**
 * 网络API接口 - 提供统一的网络请求接口
 */
class OPNetworkApi private constructor(
    val networkClient: NetworkClient
) {
    
    /**
     * 发送 GET 请求
     */
    suspend fun get(url: String, headers: Map<String, String> = emptyMap()): ApiResult<String> {
        return networkClient.getApiResult(url, headers, JsonResponseParser<String>())
    }

    /**
     * 发送 GET 请求，将响应解析为数据类
     */
    suspend fun <T> get(url: String, headers: Map<String, String> = emptyMap(), responseType: Class<T>): ApiResult<T> {
        // responseType follows the defaulted headers, so callers must name it to skip headers. The
        // name also keeps this overload apart from the TypeToken one.
        return networkClient.getApiResult(url, headers, JsonResponseParser(dataClass = responseType))
    }

    /**
     * 发送 GET 请求，按 TypeToken 解析响应
     */
    suspend fun <T> get(url: String, headers: Map<String, String> = emptyMap(), typeToken: TypeToken<T>): ApiResult<T> {
        return networkClient.getApiResult(url, headers, JsonResponseParser(typeToken = typeToken))
    }

    /**
     * 发送 POST JSON 请求
     */
    suspend fun postJson(url: String, json: String, headers: Map<String, String> = emptyMap()): ApiResult<String> {
        return networkClient.postJsonApiResult(url, json, headers, JsonResponseParser<String>())
    }

    /**
     * 发送 POST JSON 请求，将对象转换为JSON
     */
    suspend fun <T> postJson(url: String, data: T, headers: Map<String, String> = emptyMap()): ApiResult<String> {
        // A String argument resolves to the json: String overload and is sent as written. Any
        // other value is serialized with GsonUtil's Gson.
        val json = GsonUtil.getGson().toJson(data)
        return networkClient.postJsonApiResult(url, json, headers, JsonResponseParser<String>())
    }

    /**
     * 发送 POST JSON 请求，将响应解析为数据类
     */
    suspend fun <T> postJson(url: String, json: String, headers: Map<String, String> = emptyMap(), responseType: Class<T>): ApiResult<T> {
        return networkClient.postJsonApiResult(url, json, headers, JsonResponseParser(dataClass = responseType))
    }

    /**
     * 发送 POST JSON 请求，按 TypeToken 解析响应
     */
    suspend fun <T> postJson(url: String, json: String, headers: Map<String, String> = emptyMap(), typeToken: TypeToken<T>): ApiResult<T> {
        return networkClient.postJsonApiResult(url, json, headers, JsonResponseParser(typeToken = typeToken))
    }

    /**
     * 发送 POST JSON 请求，将请求和响应都转换为对象
     */
    suspend fun <T> postJson(url: String, requestData: Any, headers: Map<String, String> = emptyMap(), responseClass: Class<T>): ApiResult<T> {
        // Only callers who name responseClass reach this overload, which serializes requestData. A
        // String passed with responseType is sent unchanged.
        val json = GsonUtil.getGson().toJson(requestData)
        return networkClient.postJsonApiResult(url, json, headers, JsonResponseParser(dataClass = responseClass))
    }

    /**
     * 健康检查
     */
    suspend fun healthCheck(url: String): Boolean {
        return networkClient.healthCheck(url)
    }

    companion object {
        /**
         * 创建默认的网络API实例
         */
        fun create(): OPNetworkApi {
            // Only these three flags are set. Timeouts, retries and the other fields keep the
            // NetworkConfig defaults, and requests go unsigned.
            val config = NetworkConfig(
                enableCompression = true,
                enableLogging = true,
                enableSignature = false
            )
            return OPNetworkApi(NetworkClient(config))
        }
        
        /**
         * 创建自定义配置的网络API实例
         */
        fun createWithConfig(config: NetworkConfig): OPNetworkApi {
            return OPNetworkApi(NetworkClient(config))
        }
        
        /**
         * 使用签名配置创建网络API实例
         */
        fun createWithSignature(config: NetworkConfig): OPNetworkApi {
            // Signing depends only on config.enableSignature, and this passes config through
            // unchanged, just like createWithConfig.
            return OPNetworkApi(NetworkClient(config))
        }
    }
}
