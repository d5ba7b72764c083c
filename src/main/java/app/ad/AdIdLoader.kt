/*
 * Fetches the advertising ID on the IO dispatcher and, when one is returned, stores it in
 * UserAttribution.adId and passes it to DeviceUtils.setOaidGlobal; a null result or any exception
 * is only logged.
 */
package app.ad

import android.content.Context
import com.game.opsdk.utils.DeviceUtils
import com.game.opsdk.utils.log.OpLogUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 广告 ID 加载协程
 *
 * 职责：在 IO 线程通过 [AdvertisingIdFetcher] 获取 AdvertisingId。
 */
class AdIdLoader(
    private val context: Context,
) {

    suspend fun load() {
        try {
            // The lookup blocks, so it runs on Dispatchers.IO and the suspend call resumes with
            // its result.
            val id = withContext(Dispatchers.IO) {
                AdvertisingIdFetcher(context).fetch()
            }
            if (id != null) {
                UserAttribution.adId = id
                DeviceUtils.setOaidGlobal(UserAttribution.adId)
                OpLogUtil.d(TAG, "已获取 Firebase 广告 ID: $id")

            } else {
                OpLogUtil.w(TAG, "获取 Firebase 广告 ID 失败")

            }
        } catch (e: Exception) {
            OpLogUtil.e(TAG, "获取 Firebase 广告 ID 时出错", e)

        }
    }

    companion object {
        private const val TAG = "UserAttributionSDK"
    }
}
