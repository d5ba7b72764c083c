/*
 * An OkHttp interceptor that signs every request before passing it down the chain.
 */
package com.game.opsdk.network.interceptor

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.Interceptor
import okhttp3.Response
import okio.Buffer

/**
 * 请求签名拦截器：加上 apiKey、timestamp（毫秒）和 sign 请求头，
 * sign = hex(HMAC(appSecret, 请求体 + timestamp))。
 */
class SignatureInterceptor(
    private val apiKey: String,
    private val appSecret: String,
    private val algorithm: SignatureAlgorithm = SignatureAlgorithm.HMAC_SHA256
) : Interceptor {

    enum class SignatureAlgorithm(val macName: String) {
        HMAC_SHA256("HmacSHA256")
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // The body is copied into a buffer so it can be hashed. A request with no body signs an
        // empty string, so the MAC covers only the timestamp.
        val body = Buffer().also { request.body?.writeTo(it) }.readUtf8()
        val timestamp = System.currentTimeMillis().toString()
        val mac = Mac.getInstance(algorithm.macName)
        mac.init(SecretKeySpec(appSecret.toByteArray(Charsets.UTF_8), algorithm.macName))
        // Each byte becomes two lowercase hex digits, giving 64 characters for HMAC-SHA256's
        // 32-byte output.
        val sign = mac.doFinal((body + timestamp).toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
        return chain.proceed(
            request.newBuilder()
                .header("apiKey", apiKey)
                .header("timestamp", timestamp)
                .header("sign", sign)
                .build()
        )
    }
}
