package ad.analytics.data

import com.game.opsdk.ad.provider.max.MaxAdSDK

/**
 * 等待 **Max / AppLovin 适配层 SDK** 初始化完成。
 *
 * 已初始化时直接返回 `true`，否则挂起等待 [MaxAdSDK] 上的 `CompletableDeferred` 完成。
 */
internal object AwaitSdkInitialized {

    suspend fun await(): Boolean {
        // Returns at once when already initialized; otherwise waits on initDeferred for its
        // result.
        if (MaxAdSDK.isInitialized()) {
            return true
        }
        return MaxAdSDK.initDeferred.await()
    }
}
