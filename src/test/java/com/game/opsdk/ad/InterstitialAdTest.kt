package com.game.opsdk.ad

import com.evladex.op.AppStart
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
    }
}
