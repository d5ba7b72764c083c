package com.game.opsdk.ad

import com.applovin.mediation.MaxAd
import com.evladex.op.AppStart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class AdLoadFailureTest {

    @Test
    fun failedLoadAnswersFailure() {
        MaxAd.failingAdUnitIds += "backend-rewarded-unit"
        val activity = AppStart.launch(null).get()
        openAdGate()
        // The startup preload has run once the interstitial is in (the rewarded one fails).
        settleUntil { adRequest("isInterstitialAdReady")["isReady"].asBoolean.takeIf { it } }
        val outcomes = CopyOnWriteArrayList<Boolean>()
        OpAdSdk.loadRewardedAd(activity) { outcomes += it }
        settleUntil { outcomes.takeIf { it.isNotEmpty() } }
        // Only the load's outcome is heard, not its start as well.
        assertEquals(listOf(false), outcomes)
        assertFalse(adRequest("isRewardedAdReady")["isReady"].asBoolean)
    }
}
