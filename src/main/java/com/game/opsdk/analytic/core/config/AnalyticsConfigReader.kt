/*
 * Turns the loaded base config into the AdapterConfig used to initialize analytics adapters. The
 * collector and attribution fields come from its analytics part, and the debug flag and channel
 * come from its app part.
 */
package com.game.opsdk.analytic.core.config

import android.app.Application
import com.game.opsdk.analytic.core.adapter.AdapterConfig
import com.game.opsdk.core.config.BaseConfigManager
import com.game.opsdk.core.env.SdkApiEnvironment

/**
 * 从基础配置（op_sdk_base_config.json 的 analytics 与 app 两段）读取分析配置；配置未加载时返回 null。
 * 上报地址与其他接口一样，设置了 opsdk.backendUrl 时改用该地址。
 */
object AnalyticsConfigReader {

    fun readConfig(application: Application): AdapterConfig? {
        val config = BaseConfigManager.getAnalyticsWithApp() ?: return null
        val analytics = config.analytics
        // The backend override replaces only baseUrl. appId, appSecret and the attribution keys
        // always come from the file.
        return AdapterConfig(
            baseUrl = SdkApiEnvironment.backendUrlOverride() ?: analytics.baseUrl,
            appId = analytics.appId,
            appSecret = analytics.appSecret,
            enableDebug = config.app.enableDebug,
            channelName = config.app.channel,
            attributionSdkType = analytics.attributionSdkType,
            attributionAppKey = analytics.attributionAppKey,
            attributionAppToken = analytics.attributionAppToken
        )
    }
}
