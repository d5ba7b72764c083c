/*
 * Holds the settings a network client is built from: timeouts, retry limits, compression and
 * logging switches, traffic flags, signing credentials and extra OkHttp interceptors. Every field
 * has a default, so callers name only what they change, and the data class copy() gives a changed
 * variant while the original stays as it was.
 */
package com.game.opsdk.network.config

import com.game.opsdk.network.interceptor.SignatureInterceptor
import okhttp3.Interceptor

/**
 * Every Boolean switch defaults to false except enableCompression. appId, appSecret and apiKey
 * default to empty strings, and both interceptor lists default to empty.
 */
data class NetworkConfig(
    val connectTimeoutMs: Long = 15000, // 15秒
    val readTimeoutMs: Long = 45000,    // 45秒
    val writeTimeoutMs: Long = 45000,   // 45秒
    val maxRetryCount: Int = 3,          // 最多重试3次
    val retryIntervalMs: Long = 1000,   // 重试间隔1秒
    val enableCompression: Boolean = true,
    val enableResponseCompression: Boolean = false,
    val enableLogging: Boolean = false,
    val enableSignature: Boolean = false, // 是否启用签名验证
    val enableTraffic: Boolean = false,   // 是否是透传流量
    val isEncryptedTraffic: Boolean = false, // 是否加密透传流量
    val isADTraffic: Boolean = false,        // 是否是广告流量
    val appId: String = "",                 // 应用ID
    val appSecret: String = "",             // 应用密钥
    val signatureAlgorithm: SignatureInterceptor.SignatureAlgorithm = SignatureInterceptor.SignatureAlgorithm.HMAC_SHA256,
    val interceptors: List<Interceptor> = emptyList(),
    val networkInterceptors: List<Interceptor> = emptyList(),
    val enableRetry: Boolean = false,        // IO 失败时按 maxRetryCount / retryIntervalMs 重试
    val apiKey: String = "",                 // 签名请求头中的 key，空时用 appId
    // Passed by callers but not read by the client.
    val releaseGl: Boolean = false,
    val useTestBackend: Boolean = false,
    val enableCache: Boolean = false,
    val enableEncryption: Boolean = false,
    val isDebug: Boolean = false,
    val alwaysEncrypt: Boolean = false,
    val debug: Boolean = false,
    val timeoutSeconds: Boolean = false,
    val connectRetries: Boolean = false,
    val readWriteRetries: Boolean = false
)
