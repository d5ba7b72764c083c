package com.game.opsdk.core.env

import com.game.opsdk.core.config.BaseConfigManager

/**
 * API 环境切换：正式环境使用 [apiBaseUrl]，http_debug 开启时使用 [apiBaseTestUrl]。
 */
object SdkApiEnvironment {

    val apiBaseUrl: String = "https://api.sdk.example/".trim()
    val apiBaseTestUrl: String = "https://test-api.sdk.example/".trim()

    /** 配置了 http_debug=true 时返回 true */
    fun isTestBackend(): Boolean = BaseConfigManager.getApp()?.httpDebug == true

    /**
     * An explicit flag overrides config. With null, http_debug decides, and a missing app config
     * selects production.
     */
    fun resolveBaseUrl(forceTestBackend: Boolean? = null): String {
        val useTest = forceTestBackend ?: isTestBackend()
        return if (useTest) apiBaseTestUrl else apiBaseUrl
    }
}
