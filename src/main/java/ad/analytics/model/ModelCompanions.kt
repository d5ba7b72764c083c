/*
 * Adds builder calls to the AppInfo and DeviceInfo companions. Each call passes straight to
 * AppInfoFactory or DeviceInfoFactory, so callers can write AppInfo.buildAppInfo(...) without
 * naming the factories.
 */
package ad.analytics.model

import android.content.Context
import com.game.opsdk.analytic.core.model.AppInfo
import com.game.opsdk.analytic.core.model.DeviceInfo

internal fun AppInfo.Companion.buildAppInfo(context: Context, appId: String, adSdkVersion: String): AppInfo =
    AppInfoFactory.buildAppInfo(context, appId, adSdkVersion)

internal fun AppInfo.Companion.toAnalyticsMap(info: AppInfo): Map<String, Any?> = with(AppInfoFactory) { info.toAnalyticsMap() }

internal fun DeviceInfo.Companion.buildDeviceInfo(context: Context): DeviceInfo = DeviceInfoFactory.buildDeviceInfo(context)
