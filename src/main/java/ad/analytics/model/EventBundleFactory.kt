/*
 * Assembles one EventBundle from queued event records plus the current GlobalEventParam state:
 * user properties with the session id, uuid, duid, and device and app info maps. Missing sessionId
 * and duid are filled in lazily on the shared params, and duid is also written to SdkRuntimeParam,
 * so building a bundle can change global state. When no override is given, the stored appInfo
 * object itself gets its adsdkVersion overwritten.
 */
package ad.analytics.model

import com.game.opsdk.analytic.core.model.AppInfo
import com.game.opsdk.analytic.core.model.EventBundle
import com.game.opsdk.core.param.SdkRuntimeParam
import com.game.opsdk.user.UserAnalyticsSDK
import com.game.opsdk.utils.log.OpLogUtil
import java.util.UUID

internal object EventBundleFactory {
    /**
     * 功能：将事件列表与全局参数组合成 EventBundle。
     * 参数：events-待上报事件列表；bundleId-包 ID（为空时随机生成）；appInfoOverride-可选的 appInfo，传入时直接使用。
     * 返回：组装好的 EventBundle。
     * 注意点：sessionId 为空时先尝试从 UserAnalyticsSDK 获取；bundle 时间戳取各事件最早的 createdAt，无事件时取当前时间。
     */
    fun buildEventBundle(
        events: List<AnalyticsEventRecord>,
        bundleId: String?,
        appInfoOverride: Map<String, Any?>?
    ): EventBundle {
        val params = GlobalEventParam.getInstance()
        // A caller-supplied id is used as-is, even if empty; only null produces a generated
        // "bundle_" id with a random UUID.
        val id = bundleId ?: "bundle_${UUID.randomUUID()}"
        val eventList = events.map { it.event }

        val userProperties = params.userProperties
        // Without userProperties the session id lookup is skipped entirely and the bundle carries
        // null user properties.
        val userPropertiesMap = if (userProperties == null) {
            OpLogUtil.w("GlobalEventParam", "User properties not initialized")
            null
        } else {
            // sessionId 为空时从 UserAnalyticsSDK 获取广告 ID
            if (params.sessionId.isNullOrEmpty()) {
                try {
                    // The fetched value is kept on params so later bundles skip this call; if the
                    // call throws, sessionId stays as it was.
                    params.sessionId = UserAnalyticsSDK.getAdvertisingID()
                } catch (e: Exception) {
                    OpLogUtil.w("GlobalEventParam", "Failed to get Firebase GA ID from UserAnalyticsSDK", e)
                }
            }
            userProperties.toMap(params.sessionId)
        }

        // A missing uuid is sent as an empty string rather than null.
        val uuid = params.uuid ?: ""
        // duid 为空时现场解析；解析到非空值则回写并同步到 SdkRuntimeParam
        val duid = params.duid?.takeIf { it.isNotEmpty() } ?: params.resolveDuid()?.also {
            if (it.isNotEmpty()) {
                params.duid = it
                SdkRuntimeParam.userDuId = it
            }
        } ?: ""

        // A null deviceInfo yields a null deviceInfo map in the bundle.
        val deviceInfoMap = params.deviceInfo?.let { info ->
            mapOf(
                "platform" to info.platform,
                "os_version" to info.osVersion,
                "resolution" to info.resolution,
                "inch" to info.inch,
                "memory" to info.memory,
                "cpu_cores" to info.cpuCores,
                "device_category" to info.deviceCategory,
                "network_status" to info.networkStatus,
                "time_zone_offset_seconds" to info.timeZoneOffsetSeconds,
                "language" to info.language,
                "device_manufacturer" to info.deviceManufacturer,
                "device_brand_name" to info.deviceBrandName,
                "device_model_name" to info.deviceModelName,
                "android_id" to info.androidId,
                "screen_density" to info.screenDensity,
                "is_emulator" to info.isEmulator,
                "is_rooted" to info.isRooted,
                "user_agent" to info.userAgent
            )
        }

        // appInfo 优先使用调用方传入的 override，
        // 否则取当前 appInfo 并在打包前覆盖 adsdkVersion 为运行时值。
        val appInfoMap = appInfoOverride ?: params.appInfo?.also { info ->
            info.adsdkVersion = SdkRuntimeParam.adSdkVersion
        }?.let { AppInfo.toAnalyticsMap(it) }

        // With createdAt values 1500, 1200 and 1800 the bundle timestamp is 1200.
        val timestamp = events.minOfOrNull { it.createdAt } ?: System.currentTimeMillis()

        return EventBundle(
            bundleId = id,
            events = eventList,
            userProperties = userPropertiesMap,
            uuid = uuid,
            duid = duid,
            deviceInfo = deviceInfoMap,
            appInfo = appInfoMap,
            timestamp = timestamp
        )
    }
}
