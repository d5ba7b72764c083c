/*
 * Keeps one starter callback for early attribution and runs it against the Application. On each
 * startEarly call with no starter set, it first tries to load the bootstrap class by name. If no
 * starter exists after that, it logs a warning and returns. Exceptions thrown by the starter are
 * logged and not rethrown.
 */
package com.game.opsdk.core.bootstrap

import android.app.Application

import com.game.opsdk.utils.log.OpLogUtil

/**
 * 注册并启动 analytics-core 提供的 early 归因初始化。
 */
object AttributionEarlyBootstrapRegistry {
    private const val TAG = "AttributionEarlyBootstrapRegistry"
    private const val BOOTSTRAP_CLASS = "com.game.opsdk.analytic.core.bootstrap.AttributionEarlyBootstrap"

    /**
     * Volatile so a starter registered on one thread is visible to startEarly on another; a later
     * register replaces the earlier one.
     */
    @Volatile
    private var starter: ((Application) -> Unit)? = null

    fun register(starter: (Application) -> Unit) {
        this.starter = starter
        OpLogUtil.d(TAG, "Attribution early starter registered")
    }

    fun startEarly(application: Application) {
        ensureRegistered()
        // Read once into a local so the null check and the invoke use the same callback even if
        // register runs concurrently.
        val current = starter
        if (current == null) {
            OpLogUtil.w(TAG, "Attribution early starter 未注册，跳过（请同步更新 lantavia-analytics-core AAR）")
            return
        }
        try {
            current.invoke(application)
        } catch (e: Exception) {
            OpLogUtil.e(TAG, "Attribution early 启动失败", e)
        }
    }

    // 反射加载 bootstrap 类，由其静态初始化完成注册
    private fun ensureRegistered() {
        if (starter != null) return
        try {
            Class.forName(BOOTSTRAP_CLASS)
        } catch (_: ClassNotFoundException) {
            OpLogUtil.w(TAG, "未找到 $BOOTSTRAP_CLASS，跳过 early attribution")
        } catch (t: Throwable) {
            OpLogUtil.e(TAG, "加载 $BOOTSTRAP_CLASS 失败", t)
        }
    }
}
