package com.game.opsdk.ad

import ad.analytics.events.AdSessionHolder
import analytics2.AdCacheKeys
import com.game.opsdk.ad.manager.AdLifecycleManager
import com.game.opsdk.ad.provider.max.MaxAdSDK
import com.evladex.op.AppStart
import com.evladex.op.MainActivity
import com.game.opsdk.core.api.BaseCommonApi
import com.game.opsdk.core.config.BaseConfigManager
import com.game.opsdk.model.App
import com.game.sdk.abmodule.AbValuesTest
import com.google.gson.JsonParser
import com.unity3d.player.UnityPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** The "ad" methods around loading and showing; names order the tests, as the last one ends the SDK. */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class AdMethodsTest {

    /** The shipped config with its debug flags on, as a debug build's; then the app up and the MAX gate open. */
    private fun startDebugApp(): ActivityController<MainActivity> {
        BaseConfigManager.initialize(RuntimeEnvironment.getApplication(), null)
        for (flag in listOf("httpDebug", "enableDebug")) {
            App::class.java.getDeclaredField(flag).apply { isAccessible = true }.setBoolean(BaseConfigManager.getApp(), true)
        }
        return AppStart.launch(null).also { openAdGate() }
    }

    @Test
    fun a_loadAndShowRewardedShowsAndRevenueAccumulates() {
        startDebugApp()
        settleUntil { adRequest("isRewardedAdReady")["isReady"].asBoolean.takeIf { it } }
        // The cached ad is shown; the next call finds none cached, so it loads, then shows.
        repeat(2) { shown ->
            assertTrue(adRequest("loadAndShowRewardedAd", """{"position":"shop"}""")["success"].asBoolean)
            settleUntil<Any> { unityAdCallbacks().takeIf { c -> c.count { it == "onAdClosed" } > shown } }
        }
        // The MAX stand-in pays $0.001 a show; at each close Unity is handed the total, which then starts again.
        val totals = UnityPlayer.sentMessages.map { JsonParser.parseString(it[2]).asJsonObject }
            .filter { it["method"].asString == "notifyGameAdRevenue" }.map { it["params"].asJsonObject["revenue"].asDouble }
        assertEquals(listOf(0.001, 0.001), totals.filter { it > 0 })
        assertEquals(0.0, adRequest("getAdAccumulatedRevenue")["accumulatedRevenue"].asDouble, 1e-9)
    }

    @Test
    fun b_isReadyWithSendEventReachesThePipeline() {
        startDebugApp()
        settleUntil { adRequest("isInterstitialAdReady", """{"sendEvent":true}""")["isReady"].asBoolean.takeIf { it } }
        AbValuesTest.await("is-ready event stored") { AbValuesTest.storedEvents(103, "snail_ad_is_ready").isNotEmpty() }
    }

    @Test
    fun c_otherMethodsDebugOnesAndDestroy() {
        startDebugApp()
        assertTrue(adRequest("getAdShowId")["adShowId"].asString.matches(Regex("show_[0-9a-f]{16}")))

        BaseCommonApi.handleRequest("""{"requestId":1,"method":"ad.trackAxonAndBiEvent","params":{"eventName":"level_up","eventParams":{"level":"3","score":"3000000000"}}}""")
        val sdk = MaxAdSDK.getSdk()!!
        // Tracked once, though BaseCommonApi hands every trackAxonAndBiEvent to "ad" as well; a whole number past Int stays whole.
        assertEquals(listOf(mapOf<String, Any>("level" to 3, "score" to 3000000000L)), sdk.eventService.trackedEvents.filter { it.key == "level_up" }.map { it.value })

        val session = AdSessionHolder.adSessionId
        adRequest("setSessionId")
        assertTrue(AdSessionHolder.adSessionId != session)
        adRequest("setChannelName", """{"channelName":"qa"}""")
        assertEquals("qa", AdCacheKeys.channelName)
        adRequest("showMaxDebuggerDialog")
        assertEquals(1, sdk.mediationDebuggerShown)

        // exitAppProcess ends the task now and the process 150 ms later (not let run here: it would end this JVM).
        val activity = AdLifecycleManager.currentActivity!!
        assertTrue(adRequest("exitAppProcess")["success"].asBoolean)
        assertTrue(activity.isFinishing)

        adRequest("destroy")
        assertFalse(OpAdSdk.isInitialized())
    }
}
