package com.game.opsdk.ad

import analytics2.AdCacheKeys
import com.appsflyer.AppsFlyerLib
import com.evladex.op.AppStart
import com.game.opsdk.ad.waterfall.EcpmCache
import com.game.opsdk.analytic.core.AnalyticsAppTest
import com.game.opsdk.utils.OpSPUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RewardedAdTest : AnalyticsAppTest() {

    @Test
    fun loadedRewardedAdShowsRewardsAndCloses() {
        AppStart.launch(null)
        openAdGate()
        // Once MAX is up, the startup preload loads each plan's ad through AdManager.loadAd, as ad.loadRewardedAd does.
        settleUntil { adRequest("isRewardedAdReady")["isReady"].asBoolean.takeIf { it } }
        assertTrue(adRequest("showRewardedAd", """{"position":"shop"}""")["success"].asBoolean)

        val heard = settleUntil { unityAdCallbacks().takeIf { "onAdClosed" in it } }
        assertEquals(listOf("onAdDisplayed", "onUserRewarded", "onAdRevenue", "onAdClosed"),
            heard.filter { it.startsWith("onAd") || it == "onUserRewarded" })
        // The MAX stand-in pays $0.001 a show: a $1 eCPM.
        assertEquals(1.0, EcpmCache.getOrDefault("rewarded_main", 0.0), 1e-9)
        // clear() also wipes a unit's eCPM that only the store holds, as one from an earlier launch.
        OpSPUtils.getInstance().putString(AdCacheKeys.getEcpmKey("earlier_unit"), "2.0")
        EcpmCache.clear()
        assertNull(EcpmCache.get("earlier_unit"))
        // The paid impression also reaches AppsFlyer as ad revenue.
        assertTrue(AppsFlyerLib.events.any { it.first == "af_sdk_adrevenue" && it.second?.get("af_revenue") == "0.001" })
        assertTrue(awaitTrue { uploadedNames().containsAll(listOf("snail_ad_request", "snail_ad_fill", "snail_ad_show")) })
    }
}
