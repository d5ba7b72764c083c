/*
 * Holds two checks: whether a Context reports a usable network, and whether ad data has status 1.
 */
package app.placeholder

import android.content.Context
import com.game.opsdk.ad.model.OPAdData
import com.game.opsdk.utils.DeviceUtils
import com.game.opsdk.utils.log.OpLogUtil

object AdValidator {
    fun isNetworkAvailable(context: Context?): Boolean {
        // A null context counts as no network.
        if (context == null) {
            OpLogUtil.w("OPAdLog", "Context 为空，无法检查网络")
            return false
        }
        val networkStatus = DeviceUtils.getNetworkStatus(context)
        // Any status other than these two strings counts as available.
        val isAvailable = networkStatus != "disconnected" && networkStatus != "unknown"
        if (!isAvailable) {
            OpLogUtil.w("OPAdLog", "网络不可用: $networkStatus")
        }
        return isAvailable
    }

    fun isAdDataValid(data: OPAdData): Boolean {
        if (data.status != 1) {
            OpLogUtil.w("OPAdLog", "广告数据状态不是 1: ${data.status}")
            return false
        }
        return true
    }
}
