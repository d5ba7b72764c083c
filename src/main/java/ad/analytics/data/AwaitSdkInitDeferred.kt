package ad.analytics.data

import com.game.opsdk.ad.provider.max.MaxAdSDK

/**
 * 等待 [MaxAdSDK.initDeferred] 完成，供 [AwaitSdkInitWithTimeout] 使用。
 */
internal object AwaitSdkInitDeferred {

    /**
     * Waits with no time limit and no isInitialized shortcut; any timeout is up to the caller.
     */
    suspend fun await(): Boolean = MaxAdSDK.initDeferred.await()
}
