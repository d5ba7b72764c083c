/*
 * Holds the ads module's settings as mutable process-wide state. Each derived property reads its
 * backing field on every access.
 */
package analytics2

import com.game.opsdk.ad.config.AdConfig

/**
 * 广告模块的应用信息：基础配置中的 appId、日志开关、MAX 配置，以及变现配置下发的 MAX sdkKey
 */
object AdAppInfo {
    var appId: String? = null
    var enableLogging: Boolean = false
    val isDebug: Boolean get() = enableLogging

    var config: AdConfig? = null
    val maxConfig: AdConfig? get() = config

    /** MAX sdkKey；maxKey、sdkKey、appKey 为同一字段 */
    var maxSdkKey: String? = null
    val maxKey: String? get() = maxSdkKey
    val sdkKey: String? get() = maxSdkKey
    /**
     * Writing appKey writes maxSdkKey, so maxKey and sdkKey return the new value as well.
     */
    var appKey: String?
        get() = maxSdkKey
        set(value) { maxSdkKey = value }
}
