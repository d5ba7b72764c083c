/*
 * Waits at most the given number of milliseconds for the ad SDK to initialize. It returns true at
 * once if initialization is already done, otherwise the init deferred's result, or false on
 * timeout.
 */
package ad.analytics.data

import com.game.opsdk.ad.provider.max.MaxAdSDK
import com.game.opsdk.utils.log.OpLogUtil
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 最多等待 [timeoutMillis] 毫秒，等待广告 SDK 初始化完成。
 *
 * @return 超时前得到的初始化结果；超时为 `false`。
 */
internal object AwaitSdkInitWithTimeout {

    suspend fun await(timeoutMillis: Long): Boolean {
        if (MaxAdSDK.isInitialized()) {
            OpLogUtil.d("OPAdLog", "[AD-MAX] waitForInitialization：已完成，无需等待")
            return true
        }
        OpLogUtil.d(
            "OPAdLog",
            "[AD-MAX] waitForInitialization：挂起等待初始化回调（最长 ${timeoutMillis}ms）"
        )
        val ok = withTimeoutOrNull(timeoutMillis) {
            AwaitSdkInitDeferred.await()
        }
        // withTimeoutOrNull gives null only on timeout, so a non-null value is the deferred's own
        // result, which may itself be false.
        if (ok != null) return ok
        OpLogUtil.w(
            "OPAdLog",
            "[AD-MAX] waitForInitialization：超时（${timeoutMillis}ms），isInitialized=${MaxAdSDK.isInitialized()}"
        )
        return false
    }
}
