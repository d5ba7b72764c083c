package com.game.opsdk.ad.network

import com.game.opsdk.core.config.BaseConfigManager
import com.game.opsdk.core.env.SdkApiEnvironment

/**
 * 广告 API 环境地址（`monetize/v1.0/sdk/config`），发布 / 快照各一套根地址。
 * 当前请求始终使用发布地址；debug（httpDebug == true）时在 path 后追加 **`/sandbox`**。
 */
internal object AdApiEnvironment {

    /** 广告配置查询 path：`monetize/v1.0/sdk/config`（见 [buildConfigUrl]）。 */
    private const val CONFIG_PATH = "monetize/v1.0/sdk/config"

    private val releaseBaseUrl: String = "https://monetize-api.adservice.example/".trimEnd('/')

    /** 快照根地址，当前未被使用。 */
    private val snapshotBaseUrl: String = "https://test-monetize-api.adservice.example/".trimEnd('/')

    /** 设置了 opsdk.backendUrl（见 SdkApiEnvironment）时改用该地址 */
    val baseUrl: String
        get() = SdkApiEnvironment.backendUrlOverride()?.trimEnd('/') ?: releaseBaseUrl

    /**
     * 完整广告配置请求 URL：`{base}/monetize/v1.0/sdk/config` 或 **`{base}/monetize/v1.0/sdk/config/sandbox`**（后者对应 [httpDebug] 为 true；未传时读取当前 App 的 httpDebug，App 为空时视为 false）。
     */
    fun buildConfigUrl(httpDebug: Boolean = BaseConfigManager.getApp()?.httpDebug == true): String {
        val pathWithEnv = if (httpDebug) {
            "$CONFIG_PATH/sandbox"
        } else {
            CONFIG_PATH
        }
        return "$baseUrl/$pathWithEnv"
    }
}
