/*
 * Registers this object as the AppHarbr initializer and delays AppHarbr SDK setup until the main
 * thread is idle. Both initialize() and scheduleDeferredInitIfNeeded() go through
 * postDeferredInit, where the initScheduled flag lets only one main-looper post be pending at a
 * time. That post adds a one-shot idle handler, which clears the flag and runs performInit.
 * performInit uses the stored apiKey, or falls back to the key held by AbParameterBridge, and
 * builds the SDK configuration. A later call with a different key sets configChanged, which lets
 * performInit run again even when initialized is true.
 */
package com.game.opsdk.ad.appharbr

import android.app.Application
import android.os.Handler
import android.os.Looper
import app.ad.AppHarbrInitListener
import com.appharbr.sdk.configuration.AHSdkConfiguration
import com.appharbr.sdk.engine.AppHarbr
import com.game.opsdk.ad.report.AdEventReporter
import com.game.opsdk.core.api.AppHarbrInitializer
import com.game.opsdk.core.api.AppHarbrInitializerRegistry
import com.game.opsdk.core.contract.AbParameterBridge
import com.game.opsdk.utils.log.OpLogUtil
import java.util.concurrent.atomic.AtomicBoolean

/**
 * AppHarbr SDK 初始化器
 */
object OPAppHbrInitializer : AppHarbrInitializer {

    /**
     * Posting through the main looper means scheduleIdleInit's Looper.myQueue() is always the main
     * thread's queue.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val initScheduled = AtomicBoolean(false)

    /**
     * Empty keys return at once, and a repeat of the stored key is ignored. A different key, for
     * example stored "A" and incoming "B", reports the change, sets configChanged, and clears
     * initScheduled so a new post is accepted.
     */
    override fun initialize(application: Application, apiKey: String, appharbrVoiceSwitch: String) {
        if (apiKey.isEmpty()) {
            OpLogUtil.e("OPAdStart", "AppHarbr Key is empty,不需要初始化AppHarbr SDK")
            return
        }
        if (this.apiKey.isNotEmpty()) {
            if (this.apiKey == apiKey) return
            configChanged = true
            initScheduled.set(false)
            // Only the report receives appharbrVoiceSwitch; performInit reads the mute switch from
            // AbParameterBridge instead.
            AdEventReporter.reportAppHarbrConfigChange(apiKey, appharbrVoiceSwitch)
        }
        this.apiKey = apiKey
        postDeferredInit(application)
    }

    internal var initialized: Boolean = false
    private var configChanged: Boolean = false
    internal var apiKey: String = ""

    fun isInit(): Boolean {
        return initialized
    }

    fun register(appContext: Application) {
        AppHarbrInitializerRegistry.register(this)
    }

    @Deprecated(
        message = "Use register() + scheduleDeferredInitIfNeeded()",
        replaceWith = ReplaceWith("register(appContext)")
    )
    fun init(appContext: Application) {
        register(appContext)
        scheduleDeferredInitIfNeeded(appContext)
    }

    fun scheduleDeferredInitIfNeeded(appContext: Application) {
        // Scheduling is skipped when the bridge has no key, because performInit would then find no
        // key and log an error.
        if (AbParameterBridge.appHarbrApiKey.isEmpty()) return
        postDeferredInit(appContext)
    }

    private fun postDeferredInit(application: Application) {
        // compareAndSet lets exactly one caller win between scheduling and the idle run; later
        // callers return without posting.
        if (!initScheduled.compareAndSet(false, true)) return
        OpLogUtil.d("OPAdStart", "AppHarbr 延迟初始化已调度")
        mainHandler.post { scheduleIdleInit(application) }
    }

    /**
     * 在主队列空闲时再调用 [AppHarbr.initialize]。
     * 每次 [postDeferredInit] 接受时恰好排队一个 [android.os.MessageQueue.IdleHandler]。
     */
    private fun scheduleIdleInit(application: Application) {
        Looper.myQueue().addIdleHandler {
            // The flag is cleared before performInit runs, so a call made during or after the run
            // can schedule again. Returning false removes this idle handler after its single run.
            initScheduled.set(false)
            performInit(application)
            false
        }
    }

    private fun performInit(application: Application) {
        if (initialized && !configChanged) {
            OpLogUtil.e("OPAdStart", "AppHarbr SDK has already been initialized")
            return
        }
        val effectiveKey = if (apiKey.isNotEmpty()) apiKey else AbParameterBridge.appHarbrApiKey
        if (effectiveKey.isEmpty()) {
            OpLogUtil.e("OPAdStart", "AppHarbr Key is empty,不需要初始化AppHarbr SDK")
            return
        }
        apiKey = effectiveKey
        // Ads are muted only when the switch is exactly "1"; any other value, including empty,
        // leaves them unmuted.
        val appharbrMuteAd = AbParameterBridge.appHarbrVoiceSwitch == "1";
        val appHarbrConfig = AHSdkConfiguration.Builder(apiKey)
            .withMuteAd(appharbrMuteAd)
            .build()
        AppHarbr.initialize(application, appHarbrConfig, AppHarbrInitListener())
    }
}
