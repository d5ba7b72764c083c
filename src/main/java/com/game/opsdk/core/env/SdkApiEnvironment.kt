/*
 * Picks the API base URL. A non-blank opsdk.backendUrl system property wins. Otherwise the
 * caller's flag or the app config's httpDebug chooses between test and production.
 */
package com.game.opsdk.core.env

import com.game.opsdk.core.config.BaseConfigManager

/**
 * API 环境切换：正式环境使用 [apiBaseUrl]，http_debug 开启时使用 [apiBaseTestUrl]。
 */
object SdkApiEnvironment {

    val apiBaseUrl: String = "https://api.sdk.example/".trim()
    val apiBaseTestUrl: String = "https://test-api.sdk.example/".trim()

    /**
     * JVM 系统属性 opsdk.backendUrl（如 "http://127.0.0.1:PORT/"）：设置后所有环境都改用该地址，
     * 其他环境（广告、GRT、上报）应先问这里；未设置时返回 null，各自使用自己的域名。
     */
    fun backendUrlOverride(): String? = System.getProperty("opsdk.backendUrl")?.takeIf { it.isNotBlank() }

    /** 配置了 http_debug=true 时返回 true */
    fun isTestBackend(): Boolean = BaseConfigManager.getApp()?.httpDebug == true

    fun resolveBaseUrl(forceTestBackend: Boolean? = null): String {
        backendUrlOverride()?.let { return it }
        // Explicit false forces production even with httpDebug on. A missing app config counts as
        // production.
        val useTest = forceTestBackend ?: isTestBackend()
        return if (useTest) apiBaseTestUrl else apiBaseUrl
    }
}
