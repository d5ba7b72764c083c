/*
 * Fetches A/B test configuration and a device ID over HTTP, running each request on the IO
 * dispatcher. loadAbConfig builds the URL, then requestAbConfig serializes the builder's version
 * and product ID to JSON, signs that exact string into headers and posts it. Neither public call
 * throws: failures come back as result objects. The companion's create pairs a dedicated network
 * API with the debug flag that is passed to the URL builders and gates request logging.
 */
package com.game.sdk.abmodule.network

import app.ad.AbUrlConfig
import app.abtest.AbConfigResult
import app.abtest.AbData
import app.abtest.AbTestRequest
import app.abtest.DuIdData
import app.placeholder.RequestSigner
import com.game.opsdk.network.api.OPNetworkApi
import com.game.opsdk.network.config.NetworkConfig
import com.game.opsdk.utils.GsonUtil
import com.game.opsdk.utils.log.OpLogUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AbConfigClient(
    private val networkApi: OPNetworkApi,
    private val debugEnabled: Boolean
) {
    /**
     * Any exception from URL building, signing or the network is caught here and returned as a
     * result with null data, empty etag, code -1 and the exception message cut to at most 1000
     * characters, or empty if it has none.
     */
    suspend fun loadAbConfig(requestBuilder: AbUnitConfigRequestBuilder): AbConfigResult =
        withContext(Dispatchers.IO) {
            try {
                val url = AbUrlConfig.buildUrl(debugEnabled)
                requestAbConfig(url, requestBuilder)
            } catch (e: Exception) {
                OpLogUtil.e("Exception while loading AB config", e)
                AbConfigResult(
                    abData = null,
                    etag = "",
                    errorMessage = e.message?.take(1000) ?: "",
                    code = -1
                )
            }
        }

    /**
     * Only the duid field of the response data is copied into a new DuIdData; an unsuccessful
     * response, null data or an exception all yield an empty duId, so callers see failure only as
     * an empty string.
     */
    suspend fun fetchDuid(appKey: String, channel: String, verbose: Boolean) : DuIdData {
        return withContext(Dispatchers.IO) {
            try {
                val url = AbUrlConfig.buildDuidUrl(debugEnabled, appKey, channel)
                OpLogUtil.d("ABModelTest", "Requesting  duid: ${url}")
                val result = networkApi.get(
                    url = url,
                    responseType = DuIdData::class.java
                )
                if (verbose) {
                    OpLogUtil.d("网络 duid 数据: \n ${GsonUtil.prettyGson.toJson(result)}")
                }
                if (result.isSuccess()) {
                    val duidData = result.data
                    return@withContext DuIdData(
                        duId = duidData?.duid ?: ""
                    )
                }
                else {
                    OpLogUtil.e("失败获取 duid 数据: ${result}")
                    return@withContext DuIdData(
                        duId = ""
                    )
                }

            } catch (e: Exception) {
                OpLogUtil.e("获取 duid 异常", e)
                return@withContext DuIdData(
                    duId = ""
                )
            }
        }
    }
    private suspend fun requestAbConfig(
        url: String,
        requestBuilder: AbUnitConfigRequestBuilder
    ): AbConfigResult {
        // The headers are computed from this exact string, so the body passed to postJson must
        // stay identical after signing.
        val json = buildRequestJson(requestBuilder)
        val headers = RequestSigner.signRequest(json)

        OpLogUtil.d("ABModelTest", "Requesting AB config: ${url}")
        logRequest(json, headers)
        val result = networkApi.postJson(
            url = url,
            json = json,
            headers = headers,
            responseType = AbData::class.java
        )

        if (result.isSuccess()) {
            val abData = result.data
            val etag = result.etag ?: ""
            val code = result.code
            // Uses message, falling back to msg and then to an empty string.
            val message = result.message ?: result.msg ?: ""

            return AbConfigResult(
                abData = abData,
                etag = etag,
                errorMessage = message,
                code = code
            )
        }

        OpLogUtil.e("Failed to load AB config: $result")
        val code = result.code
        val message = result.message ?: result.msg ?: ""
        return AbConfigResult(
            abData = null,
            etag = "",
            errorMessage = message,
            code = code
        )
    }

    /**
     * Only version and productId are serialized, and this Gson instance leaves null fields out of
     * the JSON.
     */
    private fun buildRequestJson(requestBuilder: AbUnitConfigRequestBuilder): String {
        val request = AbTestRequest(
            version = requestBuilder.version,
            productId = requestBuilder.productId
        )
        return GsonUtil.gsonWithoutNulls.toJson(request)
    }

    private fun logRequest(json: String, headers: Map<String, String>) {
        if (!debugEnabled) return
        OpLogUtil.d("ABModelTest", "Request body: $json")
        OpLogUtil.d("ABModelTest", "Request headers: $headers")
    }

    companion object {
        /**
         * Each call builds a separate OPNetworkApi with encryption off and the given debug flag,
         * which also becomes debugEnabled.
         */
        fun create(
            abDebug: Boolean

        ): AbConfigClient {
            // 其余参数使用 NetworkConfig 的默认值
            val networkConfig = NetworkConfig(
                alwaysEncrypt = false,
                debug = abDebug,        // 使用运行时调试标志
                timeoutSeconds = false,
                connectRetries = false,
                readWriteRetries = false
            )
            // 创建独立的网络 API 实例用于 AB 请求
            val api = OPNetworkApi.createWithConfig(
                config = networkConfig
            )
            return AbConfigClient(
                networkApi = api,
                debugEnabled = abDebug,
            )
        }

    }
}
