/*
 * Asks Google Play services for the device advertising ID and logs it with the limit-ad-tracking
 * flag. Every caught failure is logged and turned into a null return, so callers only have to
 * check for null.
 */
package app.ad

import android.content.Context
import com.game.opsdk.utils.log.OpLogUtil
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import java.io.IOException

class AdvertisingIdFetcher(private val context: Context) {

    /**
     * Blocking call that must not run on the main thread; AdIdLoader calls it on Dispatchers.IO.
     */
    fun fetch(): String? {
        return try {
            val info = AdvertisingIdClient.getAdvertisingIdInfo(context)
            val id = info.id
            OpLogUtil.d(TAG, "广告 ID: $id，受限广告跟踪: ${info.isLimitAdTrackingEnabled}")
            id
        } catch (e: GooglePlayServicesNotAvailableException) {
            OpLogUtil.e(TAG, "Google Play 服务不可用", e)
            null
        } catch (e: GooglePlayServicesRepairableException) {
            OpLogUtil.e(TAG, "Google Play 服务可修复异常", e)
            null
        } catch (e: IOException) {
            OpLogUtil.e(TAG, "获取广告 ID 时 IO 错误", e)
            null
        } catch (e: RuntimeException) {
            // Integrity-related runtime errors are recognised by text in the message or by the
            // cause's simple class name, and are logged as warnings instead of errors. The return
            // value is null in both cases.
            if (e.message?.contains("IntegrityException") == true ||
                e.message?.contains("getSingleSnapshot") == true ||
                e.cause?.javaClass?.simpleName?.contains("Integrity") == true
            ) {
                OpLogUtil.w(
                    TAG,
                    "Play Integrity API 失败，无法获取广告 ID（模拟器或无 Play 服务的设备上较常见）",
                    e,
                )
            } else {
                OpLogUtil.e(TAG, "获取广告 ID 时发生运行时错误", e)
            }
            null
        } catch (e: Exception) {
            OpLogUtil.e(TAG, "获取广告 ID 时发生未预期错误", e)
            null
        }
    }

    companion object {
        private const val TAG = "UserAttributionSDK"
    }
}
