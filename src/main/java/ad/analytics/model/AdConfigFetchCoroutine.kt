/*
 * Turns one config fetch into an AdNetworkResult instead of a thrown exception. It builds the URL
 * from the repository's debug flag and hands the POST to AdConfigRepository.fetchConfig. If an
 * Exception is thrown, it logs it, reports error code "2" and returns a failed result.
 */
package ad.analytics.model

import com.game.opsdk.ad.model.AdNetworkResult
import com.game.opsdk.ad.network.AdApiEnvironment
import com.game.opsdk.ad.network.AdUnitConfigRequest
import com.game.opsdk.ad.report.AdEventReporter
import com.game.opsdk.utils.log.OpLogUtil

/**
 * AdConfigFetchCoroutine.kt
 * 广告配置请求协程封装
 * 负责发起广告配置拉取并处理异常
 */
internal class AdConfigFetchCoroutine(
    private val repository: AdConfigRepository,
    private val request: AdUnitConfigRequest
) {
    suspend fun invoke(): AdNetworkResult {
        return try {
            val configUrl = AdApiEnvironment.buildConfigUrl(repository.debugEnabled)
            repository.fetchConfig(configUrl, request)
        } catch (ex: Exception) {
            OpLogUtil.e("OPAdLog", "Exception while loading ad unit config", ex)
            AdEventReporter.reportConfigUpdateError(
                errorCode = "2",
                errorMessage = ex.message ?: "获取配置时发生异常"
            )
            // The failed result has code -1 and the exception message cut to 1000 characters, or
            // an empty string when there is no message.
            AdNetworkResult(
                networkData = null,
                msg = ex.message?.take(1000).orEmpty(),
                code = -1
            )
        }
    }

}
