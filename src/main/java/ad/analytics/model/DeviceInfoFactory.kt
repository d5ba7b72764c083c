/*
 * Turns the loosely typed map from DeviceUtils.getFormattedDeviceInfo into a DeviceInfo, passing
 * each field by position. Screen density and the emulator and root checks come straight from the
 * context and DeviceUtils.
 */
package ad.analytics.model

import android.content.Context
import com.game.opsdk.analytic.core.model.DeviceInfo
import com.game.opsdk.utils.DeviceUtils

/**
 * DeviceInfoFactory.kt
 * 设备信息采集工厂
 * 将 Android 设备的硬件、系统等特征汇总为 DeviceInfo
 */
internal object DeviceInfoFactory {
    fun buildDeviceInfo(context: Context): DeviceInfo {
        val map = DeviceUtils.getFormattedDeviceInfo(context)
        // A missing key falls back to a default ("android", empty string, 0 or 0.0). A present
        // value of another type makes the cast throw ClassCastException, for example an inch value
        // stored as a Float. The arguments must stay in the order of DeviceInfo's constructor.
        return DeviceInfo(
            (map["platform"] ?: "android") as String,
            (map["os_version"] ?: "") as String,
            (map["resolution"] ?: "") as String,
            (map["inch"] ?: 0.0) as Double,
            (map["memory"] ?: 0) as Int,
            (map["cpu_cores"] ?: 0) as Int,
            (map["device_category"] ?: "") as String,
            (map["network_status"] ?: "") as String,
            (map["time_zone_offset_seconds"] ?: 0) as Int,
            (map["language"] ?: "") as String,
            (map["device_manufacturer"] ?: "") as String,
            (map["device_brand_name"] ?: "") as String,
            (map["device_model_name"] ?: "") as String,
            (map["android_id"] ?: "") as String,
            (map["user_agent"] ?: "") as String,
            context.resources.displayMetrics.density.toString(),
            DeviceUtils.isEmulator(context),
            DeviceUtils.isRooted(context, true),
        )
    }
}
