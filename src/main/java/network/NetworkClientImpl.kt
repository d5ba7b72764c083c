/*
 * Sends GET and JSON POST requests through one OkHttp client built from NetworkConfig, and hands
 * each response to the caller's ResponseParser. The interceptor chain is fixed at construction:
 * signing, then gzip of the body, then the configured interceptors. execute runs the blocking call
 * on Dispatchers.IO. On an IOException it waits retryIntervalMs and calls itself with attempt + 1,
 * until maxRetryCount is reached. healthCheck skips both parser and retry.
 */
package network

import com.game.opsdk.network.config.NetworkConfig
import com.game.opsdk.network.interceptor.SignatureInterceptor
import com.game.opsdk.network.response.ApiResult
import com.game.opsdk.network.response.ResponseParser
import com.game.opsdk.utils.log.OpLogUtil
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.Headers.Companion.toHeaders
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okio.Buffer
import okio.GzipSink
import okio.buffer

/** OPNetworkApi 以此名称使用并按配置创建客户端 */
typealias NetworkClient = NetworkClientImpl

/**
 * 基于 OkHttp 的网络客户端：按 [NetworkConfig] 设置超时、签名、请求体 GZIP 压缩与 IO 失败重试
 */
class NetworkClientImpl(
    private val config: NetworkConfig = NetworkConfig()
) : com.game.opsdk.network.request.NetworkClient {

    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(config.connectTimeoutMs, TimeUnit.MILLISECONDS)
        .readTimeout(config.readTimeoutMs, TimeUnit.MILLISECONDS)
        .writeTimeout(config.writeTimeoutMs, TimeUnit.MILLISECONDS)
        .apply {
            // 先签名原始请求体，再压缩
            if (config.enableSignature) {
                // The key falls back to appId when apiKey is empty. This interceptor is added
                // before gzip, so it signs the uncompressed body.
                addInterceptor(SignatureInterceptor(config.apiKey.ifEmpty { config.appId }, config.appSecret, config.signatureAlgorithm))
            }
            if (config.enableCompression) addInterceptor { chain ->
                val request = chain.request()
                // Requests with no body, such as GETs, pass through unchanged.
                val body = request.body ?: return@addInterceptor chain.proceed(request)
                // use closes the gzip sink, which writes the gzip trailer before the buffered
                // bytes are read. The whole body is held in memory.
                val gzipped = Buffer().also { buffer -> GzipSink(buffer).buffer().use { body.writeTo(it) } }.readByteString()
                chain.proceed(request.newBuilder().header("Content-Encoding", "gzip")
                    .method(request.method, gzipped.toRequestBody(body.contentType())).build())
            }
            // These run after gzip, so they see the compressed body.
            config.interceptors.forEach { addInterceptor(it) }
            config.networkInterceptors.forEach { addNetworkInterceptor(it) }
        }
        .build()

    override suspend fun <T> getApiResult(url: String, headers: Map<String, String>, parser: ResponseParser<T>): ApiResult<T> =
        execute(Request.Builder().url(url).headers(headers.toHeaders()).get().build(), parser)

    override suspend fun <T> postJsonApiResult(url: String, json: String, headers: Map<String, String>, parser: ResponseParser<T>): ApiResult<T> =
        execute(Request.Builder().url(url).headers(headers.toHeaders()).post(json.toRequestBody(JSON)).build(), parser)

    override suspend fun healthCheck(url: String): Boolean = withContext(Dispatchers.IO) {
        try {
            // Returns true only for a 2xx status.
            client.newCall(Request.Builder().url(url).get().build()).execute().use { it.isSuccessful }
        } catch (e: IOException) {
            OpLogUtil.w(TAG, "Health check failed: $url ${e.message}")
            false
        }
    }

    private suspend fun <T> execute(request: Request, parser: ResponseParser<T>, attempt: Int = 0): ApiResult<T> {
        try {
            return withContext(Dispatchers.IO) {
                if (config.enableLogging) OpLogUtil.d(TAG, "--> ${request.method} ${request.url}")
                // The response closes as soon as parse returns, so the parser has to read the body
                // inside parse.
                client.newCall(request).execute().use { response ->
                    if (config.enableLogging) OpLogUtil.d(TAG, "<-- ${response.code} ${request.url}")
                    parser.parse(response)
                }
            }
        } catch (e: IOException) {
            // Take maxRetryCount 2: calls at attempts 0, 1 and 2, so three in all, before
            // networkError. Exceptions other than IOException propagate.
            if (!config.enableRetry || attempt >= config.maxRetryCount) return ApiResult.networkError("Network error: ${e.message}")
        }
        // Reached only after a retriable IOException. The delay suspends outside the IO context.
        delay(config.retryIntervalMs)
        return execute(request, parser, attempt + 1)
    }

    private companion object {
        const val TAG = "NetworkClient"
        val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
