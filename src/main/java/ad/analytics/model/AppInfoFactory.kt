/*
 * Builds an AppInfo for the running app from PackageManager data, the given product id and SDK
 * version, and the global channel name, and toAnalyticsMap flattens it into a snake_case map.
 * Package info and the debuggable flag are cached in shared fields on AppInfo. A call that finds
 * them set reuses them, even if its context is different. If the package lookup throws
 * NameNotFoundException, a default AppInfo is returned.
 */
package ad.analytics.model

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import com.game.opsdk.analytic.core.model.AppInfo

/**
 * AppInfoFactory.kt
 * 应用信息采集工厂
 * 通过 PackageManager 获取包名、版本号、安装时间等数据
 * 同时拼装 SDK 版本、渠道等扩展字段
 */
internal object AppInfoFactory {

    fun buildAppInfo(context: Context, appId: String, adSdkVersion: String): AppInfo {
        return try {
            val packageManager = context.packageManager
            val packageInfo = AppInfo.cachedPackageInfo ?: packageManager.getPackageInfo(context.packageName, 0).also {
                AppInfo.cachedPackageInfo = it
            }
            // If the debuggable lookup fails, false is cached, so the lookup is not tried again.
            val isDebugBuild = AppInfo.cachedIsDebug ?: run {
                val result = try {
                    val applicationInfo = packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                    (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
                } catch (_: Exception) {
                    false
                }
                AppInfo.cachedIsDebug = result
                result
            }
            // longVersionCode exists from API 28; older devices widen the int versionCode to a
            // Long.
            val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode.toLong()
            }
            AppInfo(
                appBundleId = context.packageName,
                appVersionName = packageInfo.versionName.orEmpty(),
                appVersionCode = versionCode,
                analyticsSdkVersion = "1.4.1.1",
                installTimestamp = packageInfo.firstInstallTime,
                productId = appId,
                updateTime =  packageInfo.lastUpdateTime,
                channel = GlobalEventParam.getInstance().channelName,
                buildType = if (isDebugBuild) "debug" else "release",
                adsdkVersion = adSdkVersion.ifEmpty { "1.0.0" }
            )
        } catch (ex: PackageManager.NameNotFoundException) {
            // Only NameNotFoundException is caught here; other exceptions reach the caller.
            AppInfo()
        }
    }

    /**
     * Maps each AppInfo field to a snake_case key and passes the values through without converting
     * them.
     */
    fun AppInfo.toAnalyticsMap(): Map<String, Any?> {
        return mapOf(
            "app_bundle_id" to appBundleId,
            "app_version_code" to appVersionCode,
            "app_version_name" to appVersionName,
            "analytics_sdk_version" to analyticsSdkVersion,
            "install_timestamp" to installTimestamp,
            "update_time" to updateTime,
            "product_id" to productId,
            "channel" to channel,
            "build_type" to buildType,
            "adsdk_version" to adsdkVersion
        )
    }
}
