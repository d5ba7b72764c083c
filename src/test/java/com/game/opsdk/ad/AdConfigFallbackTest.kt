/*
 * Points the SDK at a backend address where every call fails, then launches the app. It checks
 * that the interstitial ad plan and the MAX SDK key then come from the bundled assets config
 * instead.
 */
package com.game.opsdk.ad

import analytics2.AdAppInfo
import com.evladex.op.AppStart
import com.game.opsdk.ad.core.AdType
import com.game.opsdk.ad.manager.AdManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdConfigFallbackTest {

    @Test
    fun assetsConfigServesWhenTheServerFails() {
        // Nothing listens on the discard port, so every backend call fails.
        System.setProperty("opsdk.backendUrl", "http://127.0.0.1:9/")
        // The property is already set, so launch starts no local backend.
        AppStart.launch(null)
        // Waits until the config manager has interstitial data, loaded here from assets.
        val plan = settleUntil { AdManager.configManager?.getAdData(AdType.INTERSTITIAL) }
        // src/main/assets/op_sdk_ad_config.json
        assertEquals("local-interstitial-unit", plan.adWaterfallList.single().max!!.basicParamList.single().zoneId)
        // The SDK key comes from the same local config.
        assertEquals("local-max-sdk-key", AdAppInfo.maxSdkKey)
    }
}
