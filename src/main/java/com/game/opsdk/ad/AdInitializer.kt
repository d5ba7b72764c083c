package com.game.opsdk.ad

import android.app.Application
import android.content.Context
import androidx.startup.Initializer
import com.game.lantavia.base.OPBaseSdkInitializer
import com.game.opsdk.utils.log.OpLogUtil

/**
 * AndroidX Startup Initializer for OpAdSdk
 * 自动初始化广告SDK，无需在 Application.onCreate() 中手动调用
 */
class AdInitializer : Initializer<Unit> {

    override fun create(context: Context) {
        try {
            // Without an Application context the SDK is not initialized, and startup goes on.
            val application = context.applicationContext as? Application ?: run {
                OpLogUtil.e("OPAdLog", "自动初始化 OpAdSdk 失败: application == null")
                return
            }

            OpLogUtil.d("OPAdLog", "正在自动初始化 OpAdSdk...")
            OpAdSdk.initialize(application)

            OpLogUtil.d("OPAdLog", "OpAdSdk 初始化成功")
        } catch (e: Exception) {
            // An Exception during init is logged instead of rethrown, so it cannot abort app
            // startup.
            OpLogUtil.e("OPAdLog", "自动初始化 OpAdSdk 失败: $e")
        }
    }

    override fun dependencies(): List<Class<out Initializer<*>>> {
        // 返回依赖的初始化器列表，如果没有依赖则返回空列表
        // The ad config is read from the base config, which OPBaseSdk loads.
        return listOf(OPBaseSdkInitializer::class.java)
    }
}
