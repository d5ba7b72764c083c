package com.game.lantavia.base

import android.app.Application
import android.content.Intent
import com.game.opsdk.business.OpBusinessSdk
import com.game.opsdk.core.config.BaseConfigManager
import com.game.opsdk.analytic.core.OPAnalyticsSDK
import com.game.opsdk.core.bootstrap.AttributionEarlyBootstrapRegistry
import com.game.opsdk.utils.LantaViaUtil
import com.game.opsdk.utils.log.OpLogUtil
import com.game.sdk.abmodule.OpAbSdk

/**
 * The SDK's start: [OPBaseSdkInitializer] calls [initialize] at app start, which starts each
 * module in turn.
 */
object OPBaseSdk {
    private const val TAG = "OPBaseSdk"

    @Volatile
    var isInitialized = false
        private set

    fun initialize(application: Application) {
        if (isInitialized) return
        LantaViaUtil.initSDKUtil(application)
        // The A/B config reader needs the base config already loaded, so it is read here, on this
        // thread. Attribution's restore and early start come between the two; analytics after A/B.
        BaseConfigManager.initialize(application)
        AttributionEarlyBootstrapRegistry.startEarly(application)
        OpAbSdk.initialize(application)
        OPAnalyticsSDK.initialize(application)
        OpBusinessSdk.initialize(application)
        isInitialized = true
        OpLogUtil.d(TAG, "OPBaseSdk initialized")
    }

    /** Hands an activity's intent to the modules that act on it. */
    fun processIntent(intent: Intent?) {
        if (intent == null) return
        OpLogUtil.d(TAG, "processIntent: ${intent.action}")
    }
}
