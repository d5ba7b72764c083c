package com.game.lantavia.base

import android.app.Application
import android.content.Intent
import com.game.opsdk.ad.OpAdSdk
import com.game.opsdk.business.OpBusinessSdk
import com.game.opsdk.core.config.BaseConfigManager
import com.game.opsdk.analytic.core.OPAnalyticsSDK
import com.game.opsdk.core.bootstrap.AttributionEarlyBootstrapRegistry
import com.game.opsdk.core.bootstrap.AttributionTimeoutGate
import com.game.opsdk.core.bootstrap.SdkReadiness
import com.game.opsdk.core.contract.AttributionSnapshotRegistry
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
        AttributionSnapshotRegistry.restoreCachedFromStorage()?.let {
            SdkReadiness.updateAttribution(it.channel, it.campaign, isLive = false)
        }
        AttributionEarlyBootstrapRegistry.startEarly(application)
        AttributionTimeoutGate.start()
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
        OpAdSdk.processIntent(intent)
    }
}
