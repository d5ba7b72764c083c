/*
 * Starts attribution collection once per process, before AB, by registering start with
 * AttributionEarlyBootstrapRegistry when this object is first loaded. start reads the analytics
 * config and skips if it is missing or lacks an SDK type or app key. Otherwise it calls
 * prepareEarly and then startAttribution on GlobalEventParam.
 */
package com.game.opsdk.analytic.core.bootstrap

import android.app.Application
import com.game.opsdk.analytic.core.config.AnalyticsConfigReader
import com.game.opsdk.core.bootstrap.AttributionEarlyBootstrapRegistry
import com.game.opsdk.utils.log.OpLogUtil
import ad.analytics.model.GlobalEventParam
import kotlin.jvm.JvmStatic

/**
 * 应用启动时提前启动归因采集（在 AB 之前）。
 */
object AttributionEarlyBootstrap {

    private const val TAG = "AttributionEarlyBootstrap"

    @Volatile
    private var started = false

    // 在此 object 加载时即注册回调
    init {
        // Registration runs only as a side effect of first touching this object.
        AttributionEarlyBootstrapRegistry.register { application ->
            start(application)
        }
    }

    /**
     * 启动归因采集（幂等，仅首次生效）。
     */
    @JvmStatic
    fun start(application: Application) {
        if (started) {
            OpLogUtil.d(TAG, "归因 early bootstrap 已启动，跳过")
            return
        }

        synchronized(this) {
            // Rechecked under the lock so two threads that both passed the unlocked check run
            // setup once.
            if (started) return

            // 1. 读取配置
            val config = AnalyticsConfigReader.readConfig(application)
            // started stays false on this return and the next one, so a later call tries again.
            if (config == null) {
                OpLogUtil.w(TAG, "未读取到 analytics 配置，跳过 early attribution")
                return
            }

            // 2. 未配置归因 SDK 时跳过
            if (config.attributionSdkType.isEmpty() || config.attributionAppKey.isEmpty()) {
                OpLogUtil.d(TAG, "未配置归因 SDK，跳过 early attribution")
                return
            }

            OpLogUtil.i(TAG, "early attribution 启动（AB 之前）: sdk=${config.attributionSdkType}")

            // 3. 提前准备
            GlobalEventParam.getInstance().prepareEarly(application, config)

            // 4. 启动归因采集
            GlobalEventParam.getInstance().startAttribution(application, config)

            // Set only after both calls return; if either throws, the flag stays false.
            started = true
        }
    }

    /** 是否已启动。 */
    fun isStarted(): Boolean = started

    /**
     * 重置启动状态。
     */
    fun reset() {
        // Lets the next start run the full setup again; nothing here touches GlobalEventParam.
        started = false
    }
}
