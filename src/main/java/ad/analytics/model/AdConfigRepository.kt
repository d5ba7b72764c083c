/*
 * Sends the signed POST for ad unit config. fetchConfig turns the request into JSON without nulls,
 * builds signature headers from that exact body string, logs, posts, and maps the network result
 * to an AdNetworkResult. Non-success responses are reported here with code "2", so
 * AdConfigFetchCoroutine reports only thrown exceptions.
 */
package ad.analytics.model

import com.game.opsdk.ad.model.AdNetworkResult
import com.game.opsdk.ad.model.OPNetWorkAdData
import com.game.opsdk.ad.network.AdUnitConfigRequest
import com.game.opsdk.ad.report.AdEventReporter
import com.game.opsdk.network.api.OPNetworkApi
import com.game.opsdk.network.util.ClientSignatureUtil
import com.game.opsdk.utils.GsonUtil
import com.game.opsdk.utils.log.OpLogUtil

/**
 * AdConfigRepository.kt
 * 广告配置远程仓库
 * 负责构建请求、签名请求头和 HTTP 调用
 */
internal class AdConfigRepository(
    val debugEnabled: Boolean,
    private val networkApi: OPNetworkApi
) {
    companion object {}

    suspend fun fetchConfig(url: String, request: AdUnitConfigRequest): AdNetworkResult {
        val requestBody = GsonUtil.getGsonWithoutNulls().toJson(request)
        // The headers are computed from requestBody, the same string that is posted, so the body
        // must not be serialized again after this point.
        val headers = ClientSignatureUtil.generateClientSignature(requestBody)
        OpLogUtil.d("OPAdLog", "Requesting ad unit config: $url")
        logRequest(requestBody, headers)

        val result = networkApi.postJson(url, requestBody, headers, OPNetWorkAdData::class.java)
        // On success the result keeps result.code and data, and data may still be null; null data
        // only skips the summary log.
        return if (result.isSuccess()) {
            val data = result.data
            if (data != null) {
                OpLogUtil.d(
                    "OPAdStart",
                    "广告配置下发完成 productId=${data.productId} plans=${data.adStrategyList.plans.size} experiments=${data.adAbTest.experiment.size}"
                )
            }
            AdNetworkResult(networkData = data, code = result.code)
        } else {
            OpLogUtil.e("OPAdLog", "Failed to load ad unit config: $result")
            AdEventReporter.reportConfigUpdateError(
                errorCode = "2",
                errorMessage = result.message ?: "获取配置时发生异常"
            )
            AdNetworkResult(
                networkData = null,
                msg = result.message ?: result.msg.orEmpty(),
                code = result.code
            )
        }
    }

    fun logRequest(body: String, headers: Map<String, String>) {
        // The body and headers, including the signature, are logged only when debugEnabled is
        // true.
        if (!debugEnabled) return
        OpLogUtil.d("OPAdLog", "Request body: $body")
        OpLogUtil.d("OPAdLog", "Request headers: $headers")
    }
}
