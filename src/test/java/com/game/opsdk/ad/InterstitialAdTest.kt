package com.game.opsdk.ad

import com.evladex.op.AppStart
import com.game.opsdk.ad.cache.AdCacheManager
import com.game.opsdk.ad.core.AdType
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InterstitialAdTest {

    @Test
    fun interstitialPastItsDailyCapIsRefused() {
        AppStart.launch(null)
        openAdGate()
        val ready = { adRequest("isInterstitialAdReady")["isReady"].asBoolean.takeIf { it } }
        settleUntil(ready)
        // stubs/backend/data/ad_config.json caps the interstitial at one show a day.
        assertTrue(adRequest("showInterstitialAd")["success"].asBoolean)
        settleUntil { unityAdCallbacks().takeIf { "onAdClosed" in it } }
        adRequest("loadInterstitialAd")
        settleUntil(ready)
        assertFalse(adRequest("showInterstitialAd")["success"].asBoolean)
        // The refused ad stays cached and is not left marked as showing, which would stop its unit's automatic reloads.
        assertTrue(adRequest("isInterstitialAdReady")["isReady"].asBoolean)
        assertFalse(AdCacheManager.isAdShowing("interstitial_main", AdType.INTERSTITIAL))
    }
}
