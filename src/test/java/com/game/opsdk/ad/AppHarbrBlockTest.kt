/*
 * Runs the app against a backend whose config turns AppHarbr on. A rewarded ad that AppHarbr
 * blocks must read as not ready and store a block event. The same ad must show once the block is
 * lifted. Stored events are read straight from the analytics database under src 103.
 */
package com.game.opsdk.ad

import com.appharbr.sdk.engine.AppHarbr
import com.applovin.mediation.ads.MaxRewardedAd
import com.evladex.op.AppStart
import com.game.opsdk.analytic.core.database.AnalyticsDatabase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppHarbrBlockTest {

    @Test
    fun aBlockedAdIsNotReadyAndItsBlockIsReported() {
        // The backend's A/B config publishes an AppHarbr key; its rewarded plan switches AppHarbr on.
        startBackendWith(
            "\"param\": [" to "\"param\": [{\"id\": \"9\", \"key\": \"appharbr_apikey\", \"defaultValue\": \"ah-key\", \"valueType\": \"string\", \"version\": 1, \"strategy\": []},",
            "\"appharbrMaterialBlockSwitch\": 0" to "\"appharbrMaterialBlockSwitch\": 1")
        // Set before launch so the ad loaded at startup already meets a block reason.
        AppHarbr.blockReason = "ADULT_CONTENT"
        AppStart.launch(null)
        adRequest("presentPrivacyUpdateForm")
        // Readiness is polled on MAX's own rewarded ad for the unit; the SDK's isRewardedAdReady
        // below must still answer false for it.
        settleUntil { MaxRewardedAd.getInstance("backend-rewarded-unit").isReady.takeIf { it } }
        assertEquals("ah-key", AppHarbr.configurations.single().apiKey)

        assertFalse(adRequest("isRewardedAdReady")["isReady"].asBoolean)
        // storedAdEvent gives null until the row exists, so settleUntil keeps polling; the reason
        // is stored wrapped in brackets.
        val blocked = settleUntil { storedAdEvent("adc_appharbr_blocked") }
        assertTrue("\"block_reason\":\"[ADULT_CONTENT]\"" in blocked)

        // Once AppHarbr verifies the ad, it shows, and its show event carries AppHarbr's state for it.
        AppHarbr.blockReason = null
        assertTrue(adRequest("showRewardedAd", """{"position":"shop"}""")["success"].asBoolean)
        val show = settleUntil { storedAdEvent("snail_ad_show") }
        assertTrue("\"appharbr_show_state\":\"0\"" in show)
    }

    /**
     * Reads ad events (src 103) from the analytics database and gives the params JSON of the first
     * one with that name, or null.
     */
    private fun storedAdEvent(name: String): String? =
        runBlocking { AnalyticsDatabase.getDatabase(RuntimeEnvironment.getApplication()).analyticsEventDao().getEventsBySrc(103) }
            .firstOrNull { it.eventName == name }?.eventParams
}
