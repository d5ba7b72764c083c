/*
 * Runs the slow part of GlobalEventParam setup inside a suspend function. It builds device info,
 * then app info, which passes through the owner's version-change check before it is stored, then
 * starts attribution unless the early bootstrap already did. Results are written straight into the
 * owner's fields. The initializing flag ends false whether the steps succeed or fail, and
 * initialized becomes true only when every step finished without an exception.
 */
package ad.analytics.model

import android.content.Context
import com.game.opsdk.analytic.core.adapter.AdapterConfig
import com.game.opsdk.analytic.core.bootstrap.AttributionEarlyBootstrap
import com.game.opsdk.analytic.core.model.AppInfo
import com.game.opsdk.analytic.core.model.DeviceInfo
import com.game.opsdk.core.param.SdkRuntimeParam
import com.game.opsdk.utils.log.OpLogUtil

/**
 * 异步初始化协程
 * 在挂起函数中执行可能耗时的初始化操作。
 */
internal class AsyncInitCoroutine(
    private val owner: GlobalEventParam,
    private val context: Context,
    private val config: AdapterConfig
) {
    suspend fun start() {
        try {
            // 1. 初始化设备信息
            OpLogUtil.d("GlobalEventParam", "开始异步初始化设备信息...")
            owner.deviceInfo = DeviceInfo.buildDeviceInfo(context)
            OpLogUtil.d("GlobalEventParam", "设备信息初始化完成")
            // 2. 初始化应用信息（含版本变化检测）
            OpLogUtil.d("GlobalEventParam", "开始异步初始化应用信息...")
            val adSdkVersion = SdkRuntimeParam.adSdkVersion
            val appInfo = AppInfo.buildAppInfo(
                context = context,
                appId = config.appId,
                adSdkVersion = adSdkVersion
            )
            // Called before the assignment below, so during this check owner.appInfo still holds
            // the previous value.
            owner.handleAppVersionChange(context, appInfo)
            owner.appInfo = appInfo
            OpLogUtil.d("GlobalEventParam", "应用信息初始化完成")

            // 3. 提前引导未启动时启动归因
            if (AttributionEarlyBootstrap.isStarted().not()) {
                // Skipped when AttributionEarlyBootstrap reports it has started, so attribution is
                // not started a second time.
                owner.startAttribution(context, config)
            }

            // 4. 标记初始化完成
            owner.initialized = true
            owner.initializing = false

            OpLogUtil.d("GlobalEventParam", "GlobalEventParam 异步初始化完成")

        } catch (e: Exception) {
            OpLogUtil.e("GlobalEventParam", "异步初始化 GlobalEventParam 失败", e)
            // Any step's exception lands here; fields already assigned, such as deviceInfo, are
            // kept and only the flags are reset.
            owner.initialized = false
            owner.initializing = false
        }
    }
}
