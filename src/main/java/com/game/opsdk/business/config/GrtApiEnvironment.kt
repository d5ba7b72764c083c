package com.game.opsdk.business.config

import com.game.opsdk.core.env.SdkApiEnvironment

/**
 * GRT 接口环境：与 [SdkApiEnvironment] 使用同一后端（http_debug 开启时为测试环境）。
 */
object GrtApiEnvironment {

    /** 配置了 http_debug=true 时返回 true */
    fun isTestBackend(): Boolean = SdkApiEnvironment.isTestBackend()

    fun resolveBaseUrl(forceTestBackend: Boolean? = null): String =
        SdkApiEnvironment.resolveBaseUrl(forceTestBackend)

    /** 拼接 base 与 path，保证中间只有一个 "/"。 */
    fun joinUrl(baseUrl: String, path: String): String =
        baseUrl.trimEnd('/') + "/" + path.trimStart('/')
}
