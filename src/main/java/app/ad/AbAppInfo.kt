package app.ad

import com.game.opsdk.core.env.SdkApiEnvironment

/**
 * The A/B module's view of the base config's app part. As for the ads config, http_debug is the
 * debug switch (test backend, sandbox config, debug-only methods) and enable_debug turns on logs.
 */
data class AbAppInfo(
    val releaseProductId: String?,
    val debugProductId: String?,
    val httpDebug: Boolean,
    val enableDebug: Boolean,
    val channel: String?
) {
    val isDebug: Boolean get() = httpDebug
    val isLogEnabled: Boolean get() = enableDebug

    /** The product whose A/B config is asked for. */
    val appId: String? get() = if (isDebug) debugProductId else releaseProductId
    val targetAppId: String? get() = releaseProductId
    val abHostHttp: String get() = SdkApiEnvironment.resolveBaseUrl(httpDebug)
}
