/*
 * Fetches GRT config on the IO dispatcher. It serializes a request, signs that exact body string
 * and POSTs it as JSON. On success it parses the response object into GrtConfigData and also keeps
 * the "list" array as raw JSON text. Any non-success result, missing object, missing list or
 * thrown exception yields null instead of an error.
 */
package com.game.opsdk.business.network

import com.game.opsdk.business.config.GrtApiEnvironment
import com.game.opsdk.network.api.OPNetworkApi
import com.game.opsdk.network.config.NetworkConfig
import com.game.opsdk.utils.GsonUtil
import com.game.opsdk.utils.log.OpLogUtil
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Calls the GRT config endpoint through the SDK network layer.
 *
 * Request body:
 * ```json
 * { "productId": "...", "clientConfigVersion": 1 }
 * ```
 */
class GrtConfigService(
    private val networkApi: OPNetworkApi
) {

    companion object {
        private const val TAG = "GrtConfigService"
        /**
         * Builds the network API with retry and logging on and cache, encryption and compression
         * off; the backend defaults to GrtApiEnvironment's choice.
         */
        fun create(useTestBackend: Boolean = GrtApiEnvironment.isTestBackend()): GrtConfigService {
            return GrtConfigService(
                OPNetworkApi.createWithConfig(
                    NetworkConfig(
                        enableRetry = true,
                        enableLogging = true,
                        useTestBackend = useTestBackend,
                        enableCache = false,
                        enableEncryption = false,
                        enableCompression = false
                    )
                )
            )
        }
    }

    /**
     * Pairs the parsed config with the "list" array re-serialized to a string, so callers get the
     * rule JSON as received alongside the typed rules.
     */
    data class FetchResult(
        val config: GrtConfigData,
        val rawRulesJson: String
    )

    suspend fun fetchConfig(
        productId: String,
        clientConfigVersion: Int,
        useTestBackend: Boolean = GrtApiEnvironment.isTestBackend()
    ): FetchResult? {
        return withContext(Dispatchers.IO) {
            try {
                val baseUrl = GrtApiEnvironment.resolveBaseUrl(useTestBackend)
                val url = GrtApiEnvironment.joinUrl(baseUrl, "grt/v1.0/sdk/config")
                val request = GrtConfigRequest(productId, clientConfigVersion)
                val requestBodyStr = GsonUtil.gsonWithoutNulls.toJson(request)
                // The headers are signed over requestBodyStr itself, the same string posted below,
                // so signature and body match exactly.
                val headers = GrtSignatureUtil.generateClientSignature(requestBodyStr)

                OpLogUtil.d(TAG, "Requesting GRT config: $url body=$requestBodyStr")

                val apiResult = networkApi.postJson(
                    url = url,
                    json = requestBodyStr,
                    headers = headers,
                    responseType = JsonObject::class.java
                )

                if (apiResult.isSuccess()) {
                    // A result whose data is not a JsonObject is treated like a failure and
                    // returns null.
                    val dataJson = apiResult.data as? JsonObject ?: return@withContext null
                    val fullWrapper = dataJson.toString()
                    val data = GsonUtil.gson.fromJson(fullWrapper, GrtConfigData::class.java)
                        ?: return@withContext null

                    // Gson returns null for an absent "list", so the whole fetch returns null even
                    // if data parsed; a non-array "list" throws ClassCastException, caught below.
                    val listNode = dataJson.getAsJsonArray("list")
                        ?: return@withContext null

                    FetchResult(
                        config = data,
                        rawRulesJson = listNode.toString()
                    )
                } else {
                    null
                }
            } catch (e: Exception) {
                OpLogUtil.e(TAG, "GRT config request failed", e)
                null
            }
        }
    }
}
